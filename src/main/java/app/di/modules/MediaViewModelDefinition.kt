package app.di.modules

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import android.os.Bundle
import app.alert.DialogHost
import app.camera.CameraArEffectHandler
import app.camera.CameraBridge
import app.camera.CameraCounter
import app.camera.CameraEffectsSource
import app.camera.CameraSettingsProvider
import app.camera.CheckableThumbsHolder
import app.camera.EffectPair
import app.camera.EffectsResourceProvider
import app.camera.OverlayLayoutProvider
import app.camera.ThumbsStore
import app.camera2.CameraViewModel
import app.json.EditorConfig
import app.effects.media.AspectRatioProvider
import app.effects.media.PictureSaver
import app.effects2.HardwareClassProvider
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.media.MediaDurationProvider
import app.resetdialog.ResetDialogLauncher
import app.ui.ContentPicker
import camera.capture.SdkManagerProvider
import gallery.GalleryState
import app.media3.MediaRepository
import pip.PictureInPictureSourceParams
import app.draft2.FileValidator
import app.draft2.LatestMediaUriSource
import app.draft2.SessionHolder
import app.draft2.TrackValidator
import app.draft2.VideoPlayer
import session.VideoTrackStore

/**
 * Unlike most definitions here, this one reads caller params: position 0 is taken as
 * PictureInPictureSourceParams and position 1 as a Bundle, so callers supply both in that order.
 */
object MediaViewModelDefinition : Function2<Scope, ParametersHolder, CameraViewModel> {

    // Parameters handed to the "mediaDataProvider" definition
    object TrueQualifierProvider : Function0<ParametersHolder> {
        /**
         * Yields true on every call; nothing from the caller can change it.
         */
        override fun invoke(): ParametersHolder {
            return parametersOf(true)
        }
    }

    /**
     * The two EditorConfig calls run once, while the view model is built, and their results rather
     * than the config are passed in. videoDurationExtractor and audioDurationExtractor share
     * MediaDurationProvider, told apart only by their strings. mediaDataProvider also gets
     * TrueQualifierProvider as a third argument.
     */
    override fun invoke(
        scope: Scope,
        params: ParametersHolder,
    ) = CameraViewModel(
        pipSourceParams = params.elementAt(0, PictureInPictureSourceParams::class),
        saveState = params.elementAt(1, Bundle::class),
        arEffectHandler = scope.get(CameraArEffectHandler::class),
        effectsResourceProvider = scope.get(EffectsResourceProvider::class),
        trackValidator = scope.get(TrackValidator::class),
        sessionHolder = scope.get(SessionHolder::class),
        effectsSource = scope.get(CameraEffectsSource::class),
        dialogHost = scope.get(DialogHost::class),
        pictureSaver = scope.get(PictureSaver::class),
        hardwareClassProvider = scope.get(HardwareClassProvider::class),
        cameraSettingsProvider = scope.get(CameraSettingsProvider::class),
        mediaSizeResolver = scope.get(MediaSizeResolver::class),
        musicTrackProvider = scope.get(ContentPicker::class, named("musicTrackProvider")),
        videoPlayer = scope.get(VideoPlayer::class),
        videoTrackStore = scope.get(VideoTrackStore::class),
        thumbsStore = scope.get(ThumbsStore::class),
        latestMediaUriSource = scope.get(LatestMediaUriSource::class),
        cameraCounter = scope.get(CameraCounter::class),
        effectPair = scope.get(EffectPair::class),
        isTrimSupported = scope.get<EditorConfig>(EditorConfig::class).isTrimSupported(),
        checkableThumbsHolder = scope.get(CheckableThumbsHolder::class),
        videoValidator = scope.get(FileValidator::class, named("videoDataValidator")),
        application = scope.androidApplication(),
        overlayLayoutProvider = scope.get(OverlayLayoutProvider::class),
        mediaDataProvider = scope.get(ContentPicker::class, named("mediaDataProvider"), TrueQualifierProvider),
        maxDurationSeconds = scope.get<EditorConfig>(EditorConfig::class).maxDurationSeconds(),
        mediaRepository = scope.get(MediaRepository::class),
        galleryState = scope.get(GalleryState::class),
        mediaResolutionProvider = scope.get(MediaResolutionProvider::class),
        videoDurationExtractor = scope.get(MediaDurationProvider::class, named("videoDurationExtractor")),
        audioDurationExtractor = scope.get(MediaDurationProvider::class, named("audioDurationExtractor")),
        aspectRatioProvider = scope.get(AspectRatioProvider::class),
        resetDialogLauncher = scope.get(ResetDialogLauncher::class),
        cameraBridge = scope.get(CameraBridge::class),
        sdkManagerProvider = scope.get(SdkManagerProvider::class),
    )
}
