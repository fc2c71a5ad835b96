package app.di.modules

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
object MediaViewModelDefinition : qp.p_2<iu.a_2, fu.a_2, CameraViewModel> {

    // Parameters handed to the "mediaDataProvider" definition
    object TrueQualifierProvider : qp.a_2<fu.a_2> {
        /**
         * Yields true on every call; nothing from the caller can change it.
         */
        override fun invoke(): fu.a_2 {
            return fu.b_2.b(true)
        }
    }

    /**
     * The two EditorConfig calls run once, while the view model is built, and their results rather
     * than the config are passed in. videoDurationExtractor and audioDurationExtractor share
     * MediaDurationProvider, told apart only by their strings. mediaDataProvider also gets
     * TrueQualifierProvider as a third argument.
     */
    override fun invoke(
        scope: iu.a_2,
        params: fu.a_2,
    ) = CameraViewModel(
        pipSourceParams = params.b(0, PictureInPictureSourceParams::class),
        saveState = params.b(1, Bundle::class),
        arEffectHandler = scope.c(CameraArEffectHandler::class),
        effectsResourceProvider = scope.c(EffectsResourceProvider::class),
        trackValidator = scope.c(TrackValidator::class),
        sessionHolder = scope.c(SessionHolder::class),
        effectsSource = scope.c(CameraEffectsSource::class),
        dialogHost = scope.c(DialogHost::class),
        pictureSaver = scope.c(PictureSaver::class),
        hardwareClassProvider = scope.c(HardwareClassProvider::class),
        cameraSettingsProvider = scope.c(CameraSettingsProvider::class),
        mediaSizeResolver = scope.c(MediaSizeResolver::class),
        musicTrackProvider = scope.c(ContentPicker::class, gu.b_2.b("musicTrackProvider")),
        videoPlayer = scope.c(VideoPlayer::class),
        videoTrackStore = scope.c(VideoTrackStore::class),
        thumbsStore = scope.c(ThumbsStore::class),
        latestMediaUriSource = scope.c(LatestMediaUriSource::class),
        cameraCounter = scope.c(CameraCounter::class),
        effectPair = scope.c(EffectPair::class),
        isTrimSupported = scope.c<EditorConfig>(EditorConfig::class).isTrimSupported(),
        checkableThumbsHolder = scope.c(CheckableThumbsHolder::class),
        videoValidator = scope.c(FileValidator::class, gu.b_2.b("videoDataValidator")),
        application = rt.b_2.a(scope),
        overlayLayoutProvider = scope.c(OverlayLayoutProvider::class),
        mediaDataProvider = scope.c(ContentPicker::class, gu.b_2.b("mediaDataProvider"), TrueQualifierProvider),
        maxDurationSeconds = scope.c<EditorConfig>(EditorConfig::class).maxDurationSeconds(),
        mediaRepository = scope.c(MediaRepository::class),
        galleryState = scope.c(GalleryState::class),
        mediaResolutionProvider = scope.c(MediaResolutionProvider::class),
        videoDurationExtractor = scope.c(MediaDurationProvider::class, gu.b_2.b("videoDurationExtractor")),
        audioDurationExtractor = scope.c(MediaDurationProvider::class, gu.b_2.b("audioDurationExtractor")),
        aspectRatioProvider = scope.c(AspectRatioProvider::class),
        resetDialogLauncher = scope.c(ResetDialogLauncher::class),
        cameraBridge = scope.c(CameraBridge::class),
        sdkManagerProvider = scope.c(SdkManagerProvider::class),
    )
}
