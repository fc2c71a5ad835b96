/*
 * Koin definition that resolves EditorConfig, TimelineSettings and StickerKeyProvider from the
 * scope, with no qualifier or parameters, and hands them in that order to
 * TimelineDataFactory.create to produce the TimelineDataSource. All three lookups run before the
 * factory call, so if any binding is missing Koin throws and no data source is built.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.json.EditorConfig
import stickers.StickerKeyProvider
import app.timeline.TimelineDataFactory
import app.timeline.TimelineDataSource
import app.timeline.TimelineSettings

internal class CompositeFactoryDefinition private constructor() : Function2<Scope, ParametersHolder, TimelineDataSource> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): TimelineDataSource {
        val editorConfig = scope.get(EditorConfig::class, null, null) as EditorConfig
        val settings = scope.get(TimelineSettings::class, null, null) as TimelineSettings
        val keyProvider = scope.get(StickerKeyProvider::class, null, null) as StickerKeyProvider
        return TimelineDataFactory.create(editorConfig, settings, keyProvider)
    }

    companion object {
        val INSTANCE = CompositeFactoryDefinition()
    }
}
