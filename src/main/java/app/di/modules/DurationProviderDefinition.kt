package app.di.modules

import app.camera.DurationSource
import app.json.EditorConfig

internal class DurationProviderDefinition private constructor() : Function2<iu.a_2, fu.a_2, DurationSource> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): DurationSource {
        // The returned object keeps a reference to scope for as long as it lives. A wrongly typed
        // config fails when getDuration is called, not when the source is built.
        return object : DurationSource {
            // The config is looked up on every call, not when the source is created.
            override fun getDuration(): Long {
                return (scope.c(EditorConfig::class, null, null) as EditorConfig).getDuration()
            }
        }
    }

    companion object {
        val INSTANCE = DurationProviderDefinition()
    }
}
