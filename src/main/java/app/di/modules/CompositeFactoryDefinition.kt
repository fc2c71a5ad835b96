package app.di.modules

import app.json.EditorConfig
import app.stickers.StickerKeyProvider
import app.timeline.TimelineDataFactory
import app.timeline.TimelineDataSource
import app.timeline.TimelineSettings

internal class CompositeFactoryDefinition private constructor() : Function2<iu.a_2, fu.a_2, TimelineDataSource> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): TimelineDataSource {
        val editorConfig = scope.c(EditorConfig::class, null, null) as EditorConfig
        val settings = scope.c(TimelineSettings::class, null, null) as TimelineSettings
        val keyProvider = scope.c(StickerKeyProvider::class, null, null) as StickerKeyProvider
        // All three inputs are fetched before create runs and are passed positionally in this
        // order: config, settings, key provider.
        return TimelineDataFactory.create(editorConfig, settings, keyProvider)
    }

    companion object {
        val INSTANCE = CompositeFactoryDefinition()
    }
}
