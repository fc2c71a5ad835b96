package app.effects2

import android.util.Size
import com.fenriro.sdk.core.AspectRatio

/**
 * Выбор разрешения исходя из соотношения сторон.
 */
interface MediaSizeResolver {

    /**
     * Размер для изображения в пикселях.
     */
    fun resolveSize(resolution: Resolution.Preset, aspectRatio: AspectRatio): Size

    /**
     * Размер в пикселях.
     */
    fun resolveSizeForValue(resolution: Int, aspectRatio: AspectRatio): Size

    /**
     * Разрешение - это заданный пользователем размер изображения по короткой стороне в пикселях и
     * битрейт в битах в секунду:
     * Resolution.Preset.VGA240 (240, 1_024_000)
     * Resolution.Preset.VGA360 (360, 1_228_800)
     * Resolution.Preset.VGA480 (480, 2_048_000)
     * Resolution.Preset.QHD540 (540, 2_457_600)
     * Resolution.Preset.HD (720, 3_686_400)
     * Resolution.Preset.FHD (1080, 5_939_200)
     * Resolution.Preset.QHD (1440, 10_485_760)
     * Resolution.Preset.UHD (2160, 20_971_520)
     *
     * Метод определяет, возможно ли использовать разрешение, заданное пользователем.
     *
     * @param resolution желаемое разрешение
     *
     * @return разрешение, которое следует использовать.
     */
    fun resolvePreset(resolution: Resolution.Preset): Resolution.Preset
}
