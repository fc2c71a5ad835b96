package app.export

/**
 * The size decoded frames are drawn at for export.
 */
internal object ExportDefaults {
    const val width = 720
    const val height = 1280
}
