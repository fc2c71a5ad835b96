package app.camera

import app.json.EditorConfig

/**
 * A photo becomes a clip as long as the config's slide.
 */
class SlideDurationProvider(private val editorConfig: EditorConfig) : SlideshowVideoDurationProvider {
    override fun getDuration(): Long = editorConfig.slideDurationMs()
}
