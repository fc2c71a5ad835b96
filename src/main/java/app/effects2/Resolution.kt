package app.effects2

/**
 * Разрешение для визуального контента или камеры.
 */
sealed interface Resolution {

    /**
     * Разрешение задаётся вручную.
     */
    object Custom : Resolution

    /**
     * Разрешение выбирается автоматически SDK.
     */
    object Automatic : Resolution

    /**
     * Заранее заданные настройки для разрешения в зависимости от размера изображения
     * по короткой стороне и битрейта в битах в секунду.
     */
    enum class Preset(val size: Int, val bitrateBps: Int) : Resolution {
        /**
         * size is the short side. Entries rise in both size and bitrate, e.g. HD is 720 with
         * 3,686,400 bps.
         */
        VGA240(240, 1024000),
        VGA360(360, 1228800),
        VGA480(480, 2048000),
        QHD540(540, 2457600),
        HD(720, 3686400),
        FHD(1080, 5939200),
        QHD(1440, 10485760),
        UHD(2160, 20971520)
    }
}
