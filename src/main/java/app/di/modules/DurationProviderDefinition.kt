/*
 * Koin definition that returns an anonymous SlideshowVideoDurationProvider, imported as
 * DurationSource, whose getDuration reports EditorConfig.slideDurationMs. The object keeps the
 * scope it was created in, so every getDuration call needs that scope to still resolve
 * EditorConfig.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.camera.SlideshowVideoDurationProvider as DurationSource
import app.json.EditorConfig

internal class DurationProviderDefinition private constructor() : Function2<Scope, ParametersHolder, DurationSource> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): DurationSource {
        return object : DurationSource {
            // The config is looked up on every call, not when the source is created.
            override fun getDuration(): Long {
                return (scope.get(EditorConfig::class, null, null) as EditorConfig).slideDurationMs()
            }
        }
    }

    companion object {
        val INSTANCE = DurationProviderDefinition()
    }
}
