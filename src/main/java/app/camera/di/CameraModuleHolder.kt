/*
 * Koin module wiring the camera screen's dependencies. Most bindings are factory, so each
 * injection builds a new object. CameraFacingManager is single, so every request shares one
 * preferences-backed instance, and CameraViewModel is bound as a ViewModel. Several bindings share
 * a type and are told apart by named qualifiers, which a caller must pass to get the intended one.
 * Many definitions are shared definition objects passed as definition = rather than inline
 * lambdas.
 */
package app.camera.di

import app.di.modules.ProjectEditorFactory
import app.effects.media.PictureSaver
import app.camera.CameraConfig
import app.camera.CameraFacingManager
import app.camera.CameraSessionHelper
import app.camera.EditorCameraConfig
import app.camera.FullFramePipLayoutProvider
import app.camera.PipLayoutProvider
import app.camera.OverlayLayoutProvider
import app.di.modules.ScreenLayoutProviderFactory
import app.camera.CameraState
import app.di.modules.ContextHolderFactory
import app.di.modules.DefaultTrimmerState
import app.di.modules.EmptyPlaceholderProvider
import app.di.modules.NoOpProvider
import app.di.modules.DurationProviderDefinition
import app.di.modules.MediaSourceFactory
import app.camera.SlideshowVideoDurationProvider
import app.camera.StoredCameraFacingManager
import app.camera.TimerActionProvider
import app.camera.TimerStateProvider
import app.camera.domain.MuteMicConfig
import app.camera.domain.MuteMicSettings
import app.camera2.HandsFreeTimerActionProvider
import app.draft2.DurationFormatter
import app.draft2.DurationFormatter2
import app.draft2.MusicPlaybackParams
import app.draft2.MusicPlaybackSettings
import app.json.EditorSession
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import app.camera.CheckableThumbsHolder
import app.camera.Overlay
import app.camera.OverlayAnimator
import app.camera.PlaybackListener
import app.camera.SupportedTypes
import app.camera2.CameraViewModel
import app.di.modules.ContextBoundRepository
import app.di.modules.DispatcherDefinition
import app.di.modules.ExportFactoryDefinition
import app.di.modules.MediaViewModelDefinition
import app.di.modules.MediaSelectionPolicyDefinition
import app.di.modules.PreviewFactory
import app.di.modules.SessionDefinition
import app.di.modules.SupportedTypesProvider
import app.effects.media.MediaAccessChecker
import app.resetdialog.ResetDialogLauncher
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

class CameraModuleHolder {
    val module: Module = module {
        factory<CheckableThumbsHolder>(definition = DispatcherDefinition)
        // There are two Overlay bindings, the unqualified one and one named
        // "voiceRecordTimerAnimationProvider", and both are built by the same definition.
        factory<Overlay>(definition = ExportFactoryDefinition)
        factory<Overlay>(named("voiceRecordTimerAnimationProvider"), definition = ExportFactoryDefinition)
        factory<OverlayAnimator>(definition = PreviewFactory)
        factory<SupportedTypes>(definition = SupportedTypesProvider)
        factory<PlaybackListener>(definition = SessionDefinition.INSTANCE)
        factory<MediaAccessChecker>(definition = MediaSelectionPolicyDefinition)
        factory<ResetDialogLauncher>(definition = ContextBoundRepository)
        factory<PictureSaver>(definition = ProjectEditorFactory)
        viewModel<CameraViewModel>(definition = MediaViewModelDefinition)
        // Built from the EditorConfig in the graph; as a factory each request gets a new instance,
        // so setMaxDuration on one does not reach another.
        factory<CameraConfig> { EditorCameraConfig(get()) }
        factory<SlideshowVideoDurationProvider>(definition = DurationProviderDefinition.INSTANCE)
        factory<CameraState>(definition = DefaultTrimmerState)
        // Single, built with the context registered with Koin, so every caller reads and writes
        // the same stored lens.
        single<CameraFacingManager> { StoredCameraFacingManager(androidContext()) }
        factory<TimerStateProvider>(definition = MediaSourceFactory)
        factory<TimerActionProvider> { HandsFreeTimerActionProvider() }
        // The mic starts unmuted and stays unmuted in PiP, with mutedWithTrack set to true.
        factory<MuteMicConfig> { MuteMicSettings(mutedByDefault = false, mutedInPip = false, mutedWithTrack = true) }
        // Music plays once, without repeating.
        factory<MusicPlaybackParams> { MusicPlaybackSettings(repeat = false) }
        factory<PipLayoutProvider> { FullFramePipLayoutProvider() }
        factory<OverlayLayoutProvider>(definition = ScreenLayoutProviderFactory)
        // Formatters are picked by name: the camera timeline and the gallery each use a different
        // DurationFormatter class.
        factory<DurationFormatter2>(named("cameraTimelineDurationFormatter")) { app.editor3.DurationFormatter() }
        factory<DurationFormatter2>(named("galleryDurationFormatter")) { DurationFormatter() }
        factory<DurationFormatter2>(named("videoTimeIntervalFormatter"), definition = NoOpProvider)
        factory<DurationFormatter2>(named("handsFreeTimelineDurationFormatter"), definition = ContextHolderFactory)
        factory<DurationFormatter2>(named("handsFreeTimerDurationFormatter"), definition = EmptyPlaceholderProvider)
        // Ten constructor arguments are resolved in order: the EditorSession is requested by
        // explicit type, the context comes from Koin, and one argument is the binding named
        // "videoDurationExtractor".
        factory<CameraSessionHelper> {
            CameraSessionHelper(
                get(), get(), get<EditorSession>(), get(), get(), get(), get(), androidContext(),
                get(named("videoDurationExtractor")), get(),
            )
        }
    }
}
