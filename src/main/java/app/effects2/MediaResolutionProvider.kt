package app.effects2

/**
 * Выбор разрешения для различных сценариев.
 */
interface MediaResolutionProvider {

    /**
     * Разрешение для предпросмотра.
     */
    val previewResolution: Resolution.Preset

    /**
     * Разрешение для видеозаписи.
     */
    val recordResolution: Resolution.Preset

    /**
     * Разрешение для захвата фото.
     */
    val captureResolution: Resolution.Preset

    /**
     * Разрешение для стрима.
     */
    val streamResolution: Resolution.Preset
}
