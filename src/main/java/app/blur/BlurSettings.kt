package app.blur

/**
 * The settings the blur effect editor is built with.
 */
class BlurSettings

object BlurSettingsFactory {
    fun create(): BlurSettings = BlurSettings()
}
