package app.playback.sync

import app.playback.PlayerState

/**
 * Контракт для синхронизации аудио- и видеопотоков по таймстемпам.
 */
interface SyncTracker {
    /**
     * Уведомить слушателя о готовности.
     */
    fun notifyReady()

    /**
     * Сообщить слушателю текущие окно и позицию в нём.
     */
    fun reportPosition()

    /**
     * Возвращает таймстемп кадра или текущее время, если кадр отстаёт от часов.
     */
    fun adjustVideoTimestamp(videoSampletime: Long): Long

    /**
     * Устанавливает актуальное состояние воспроизведения.
     */
    fun updatePlaybackState(state: PlayerState)

    /**
     * Проверяет, отстаёт ли таймстемп кадра от часов воспроизведения и можно ли ещё пропускать кадры.
     */
    fun isVideoLagging(videoSampletime: Long): Boolean

    /**
     * Обновляет позицию видео в окне и ждёт аудио, если видео его опережает. Возвращает время ожидания.
     */
    fun syncToWindow(window: Int, positionInWindowMs: Long): Long

    /**
     * Уведомить что кадр пропущен.
     */
    fun skipFrame()


    /**
     * Сбрасывает позицию видео.
     */
    fun reset()
}
