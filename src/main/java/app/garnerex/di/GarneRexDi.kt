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
import androidx.fragment.app.Fragment
import app.di3.AudioDurationExtractorProvider
import app.di3.FragmentLauncherProvider
import app.draft2.TrackData
import app.draft2.TrackValidator
import app.ui.ContentPicker
import org.koin.core.qualifier.named

class GarneRexDi {
    val module: Module = module {
        factory<MusicEditorConfig>(definition = DefaultPlaybackState)
        factory<AudioFilter>(definition = EffectProvider)
        factory<FileLooper>(definition = ContextBoundDefinition)
        factory<VideoPlayer>(definition = FactoryWrapperDefinition)
        factory<TrackValidator>(definition = AudioDurationExtractorProvider)
        // Effect2, loaded later, replaces this launcher with the music browser.
        factory<ContentPicker<TrackData, Fragment>>(named("musicTrackProvider"), definition = FragmentLauncherProvider)
    }
}
