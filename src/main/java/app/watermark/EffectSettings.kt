package app.watermark

/** Where the watermark goes: the engine's default place, or inset from the corner by [Config.padding] px. */
sealed class EffectSettings {
    object Default : EffectSettings()

    data class Config(val padding: Int) : EffectSettings()
}
