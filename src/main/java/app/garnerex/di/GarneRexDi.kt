package app.garnerex.di

import app.di.modules.DefaultPlaybackState
import app.di3.ContextBoundDefinition
import app.di3.EffectProvider
import app.di3.FactoryWrapperDefinition
import app.draft2.VideoPlayer
import app.editor3.FileLooper
import app.timeline2.MusicEditorConfig
import app.video.export.AudioFilter
import org.koin.core.module.Module
import org.koin.dsl.module

class GarneRexDi {
    val module: Module = module {
        factory<MusicEditorConfig>(definition = DefaultPlaybackState)
        factory<AudioFilter>(definition = EffectProvider)
        factory<FileLooper>(definition = ContextBoundDefinition)
        factory<VideoPlayer>(definition = FactoryWrapperDefinition)
    }
}
