package app.di.modules

import app.blur.BlurSettings
import app.blur.BlurSettingsFactory

internal class DefaultSettingsDefinition : Function2<iu.a_2, fu.a_2, BlurSettings> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): BlurSettings {
        // Settings come from BlurSettingsFactory with no lookups, so no other dependency affects
        // them.
        return BlurSettingsFactory.create()
    }

    companion object {
        val INSTANCE = DefaultSettingsDefinition()
    }
}
