package app.effects2

import android.util.Size

/**
 * Контракт для получения [EffectPlayer2].
 */
interface EffectPlayerHolder {

    /**
     * Текущий [EffectPlayer2].
     */
    val player: EffectPlayer2

    /**
     * Создание [EffectPlayer2] для заданного размера [size].
     */
    fun createEffectSize(size: Size): EffectPlayer2

    /**
     * True, если контекст сам управляет ресурсами [EffectPlayer2].
     */
    fun isEnabled(): Boolean

    /**
     * Освобождает ресурсы, которыми управляет контекст.
     */
    fun release()
}
