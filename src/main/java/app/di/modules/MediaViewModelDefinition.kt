/*
 * Assembles the CameraViewModel from two positional parameters supplied by the caller and many
 * collaborators looked up in the Koin scope. The caller must pass a PictureInPictureSourceParams
 * first and a Bundle second. All other values come from definitions, several picked by name
 * qualifiers such as "videoDataValidator", "videoDurationExtractor" and "audioDurationExtractor".
 * EditorConfig is resolved twice, once for trim support and once for the gallery video limit. The
 * "mediaDataProvider" lookup forwards parameters of its own, which TrueQualifierProvider builds.
 */
package app.di.modules

import android.os.Bundle
import app.alert.DialogHost
import app.camera.CameraConfig
import app.camera.CameraFacingManager
import app.camera.CameraSessionHelper
import app.camera.CheckableThumbsHolder
import app.camera.PipLayoutProvider
import app.camera.SlideshowVideoDurationProvider
import app.camera.SupportedTypes
import app.camera.TimerActionProvider
import app.camera.TimerStateProvider
import app.camera.domain.MuteMicConfig
import app.camera2.CameraViewModel
import app.json.EditorConfig
import app.effects.media.AspectRatioProvider
import app.effects.media.PictureSaver
import app.effects2.HardwareClassProvider
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.media.MediaDurationProvider
import app.resetdialog.ResetDialogLauncher
import camera.CameraAREffectHandler
import camera.capture.SdkManagerProvider
import app.media3.MediaRepository
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import pip.PictureInPictureSourceParams
import app.draft2.FileValidator
import app.draft2.LatestMediaUriSource
import app.draft2.SessionHolder
import app.draft2.MusicPlaybackParams
import app.draft2.TrackValidator
import app.draft2.VideoPlayer

/**
 * Among its inputs are TimerStateProvider and CheckableThumbsHolder, the types that
 * MediaSourceFactory and DispatcherDefinition build, and the "videoDataValidator" FileValidator,
 * which VideoEditorViewModelDefinition also uses.
 */
internal object MediaViewModelDefinition : Function2<Scope, ParametersHolder, CameraViewModel> {

    // Parameters handed to the "mediaDataProvider" definition
    object TrueQualifierProvider : Function0<ParametersHolder> {
        /**
         * The object is passed where Koin expects a parameters function. Koin calls it while
         * resolving "mediaDataProvider" and gets a new holder containing only the value true on
         * each call.
         */
        override fun invoke(): ParametersHolder {
            return parametersOf(true)
        }
    }

    /**
     * elementAt fails when the caller's ParametersHolder holds fewer than two values, so the two
     * leading arguments are required and their order matters. musicTrackProvider and
     * mediaContentProvider are resolved by name alone, with their types inferred from the
     * constructor parameters. androidApplication() needs Koin to have been started with an Android
     * context.
     */
    override fun invoke(
        scope: Scope,
        params: ParametersHolder,
    ) = CameraViewModel(
        predefinedPictureInPictureVideo = params.elementAt(0, PictureInPictureSourceParams::class),
        bundle = params.elementAt(1, Bundle::class),
        arEffectHandler = scope.get(CameraAREffectHandler::class),
        cameraSessionHelper = scope.get(CameraSessionHelper::class),
        trackDataValidator = scope.get(TrackValidator::class),
        audioTrackHolder = scope.get(SessionHolder::class),
        timerActionProvider = scope.get(TimerActionProvider::class),
        confirmationDialogProvider = scope.get(DialogHost::class),
        imageToVideoMaker = scope.get(PictureSaver::class),
        hardwareClassProvider = scope.get(HardwareClassProvider::class),
        cameraConfig = scope.get(CameraConfig::class),
        mediaSizeResolver = scope.get(MediaSizeResolver::class),
        musicTrackProvider = scope.get(named("musicTrackProvider")),
        audioPlayer = scope.get(VideoPlayer::class),
        musicPlaybackParams = scope.get(MusicPlaybackParams::class),
        timerStateProvider = scope.get(TimerStateProvider::class),
        lastMediaResourceProvider = scope.get(LatestMediaUriSource::class),
        slideshowVideoDurationProvider = scope.get(SlideshowVideoDurationProvider::class),
        cameraFacingManager = scope.get(CameraFacingManager::class),
        supportsTrimRecordedVideo = scope.get<EditorConfig>(EditorConfig::class).isTrimSupported(),
        checkableThumbsHolder = scope.get(CheckableThumbsHolder::class),
        videoValidator = scope.get(FileValidator::class, named("videoDataValidator")),
        application = scope.androidApplication(),
        pipLayoutProvider = scope.get(PipLayoutProvider::class),
        mediaContentProvider = scope.get(named("mediaDataProvider"), TrueQualifierProvider),
        maxGalleryVideoSources = scope.get<EditorConfig>(EditorConfig::class).maxGalleryVideoSources(),
        simpleMediaDataProvider = scope.get(MediaRepository::class),
        muteMicConfig = scope.get(MuteMicConfig::class),
        mediaResolutionProvider = scope.get(MediaResolutionProvider::class),
        videoDurationExtractor = scope.get(MediaDurationProvider::class, named("videoDurationExtractor")),
        audioDurationExtractor = scope.get(MediaDurationProvider::class, named("audioDurationExtractor")),
        aspectRatioProvider = scope.get(AspectRatioProvider::class),
        resetDialogProvider = scope.get(ResetDialogLauncher::class),
        recordingModesProvider = scope.get(SupportedTypes::class),
        sdkManagerProvider = scope.get(SdkManagerProvider::class),
    )
}
