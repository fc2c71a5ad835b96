package app.di.modules

import android.content.Context
import app.alert.DialogHost
import app.analytics.dispatch.ExternalAnalyticsDispatcher
import app.captions3.CaptionsService
import app.draft.ExternalDraftInterceptor
import app.draft.VideoCreationViewModel
import app.json.EditorConfig
import app.editor3.EditorHistory
import app.json.EditorSession
import app.editor3.ExtensionMode
import app.effects.media.PictureSaver
import app.effects2.FaceArAvailability
import app.export3.ExportParamsHolder
import app.export3.ExportSettings
import app.editor3.ThumbCollectorRegistry
import app.json.DialogCallback
import app.json.PlayerHolder
import app.media.store.MediaObserver
import app.timeline3.SessionManager
import app.ui.ContentPicker
import gu.b_2
import loading.LoadingScreen
import playback.VideoPlayerProvider
import app.draft2.DraftManager
import app.draft2.FileValidator
import app.draft2.LatestMediaUriSource

/**
 * Builds a VideoCreationViewModel entirely from scope; params are never read, so arguments passed
 * by the caller have no effect.
 */
object VideoEditorViewModelDefinition : qp.p_2<iu.a_2, fu.a_2, VideoCreationViewModel> {

    /**
     * Arguments are passed by name, so their order here need not follow the constructor's.
     */
    override fun invoke(scope: iu.a_2, params: fu.a_2): VideoCreationViewModel {
        // videoValidator and imageValidator share the type FileValidator, and
        // draftsContentProvider and galleryMediaDataProvider share ContentPicker; only the string
        // beside each tells them apart, so those strings must stay distinct.
        return VideoCreationViewModel(
            application = scope.c(Context::class),
            mediaObserver = scope.c(MediaObserver::class),
            editorConfig = scope.c(EditorConfig::class),
            playerController = scope.c(PlayerHolder::class),
            exportSettings = scope.c(ExportSettings::class),
            exportParams = scope.c(ExportParamsHolder::class),
            editorHistory = scope.c(EditorHistory::class),
            editorSession = scope.c(EditorSession::class),
            faceArAvailability = scope.c(FaceArAvailability::class),
            dialogCallback = scope.c(DialogCallback::class),
            extensionMode = scope.c(ExtensionMode::class),
            latestMediaUriSource = scope.c(LatestMediaUriSource::class),
            videoValidator = scope.c(FileValidator::class, b_2.b("videoDataValidator")),
            imageValidator = scope.c(FileValidator::class, b_2.b("imageDataValidator")),
            dialogHost = scope.c(DialogHost::class),
            loadingScreen = scope.c(LoadingScreen::class),
            draftManager = scope.c(DraftManager::class),
            draftsContentProvider = scope.c(ContentPicker::class, b_2.b("draftsContentProvider")),
            sessionManager = scope.c(SessionManager::class),
            pictureSaver = scope.c(PictureSaver::class),
            thumbCollectorRegistry = scope.c(ThumbCollectorRegistry::class),
            videoPlayerProvider = scope.c(VideoPlayerProvider::class),
            externalDraftInterceptor = scope.c(ExternalDraftInterceptor::class),
            captionsService = scope.c(CaptionsService::class),
            externalAnalyticsDispatcher = scope.c(ExternalAnalyticsDispatcher::class),
            galleryMediaDataProvider = scope.c(ContentPicker::class, b_2.b("openFromGalleryMediaDataProvider")),
        )
    }
}
