/*
 * Assembles the VideoCreationViewModel purely from scope lookups. FileValidator is resolved twice,
 * under "videoDataValidator" and "imageDataValidator", and ContentPicker twice, under
 * "draftsContentProvider" and "openFromGalleryMediaDataProvider". Each pair therefore depends on
 * two distinct named definitions. The view model gets DraftManager directly and also through
 * SessionManager, whose definition in this package takes a DraftManager as well.
 */
package app.di.modules

import android.content.Context
import app.alert.DialogHost
import analytics.ExternalAnalyticsDispatcher
import app.captions3.CaptionsService
import app.draft.ExternalDraftInterceptor
import app.draft.VideoCreationViewModel
import app.json.EditorConfig
import app.editor3.EditorHistory
import app.json.EditorSession
import app.editor3.ExtensionMode
import app.effects.media.PictureSaver
import app.effects2.FaceArAvailability
import app.export3.PublishManager
import app.export3.ExportManager
import app.editor3.ThumbCollectorRegistry
import app.json.DialogCallback
import app.json.PlayerHolder
import app.media.store.MediaObserver
import app.timeline3.SessionManager
import app.ui.ContentPicker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import loading.LoadingScreen
import app.player.VideoPlayerProvider
import app.draft2.DraftManager
import app.draft2.FileValidator
import app.draft2.SessionHolder

/**
 * No values are read from the ParametersHolder, so callers can resolve this view model without
 * passing any arguments, unlike CameraViewModel.
 */
object VideoEditorViewModelDefinition : Function2<Scope, ParametersHolder, VideoCreationViewModel> {

    /**
     * The "videoDataValidator" FileValidator also feeds CameraViewModel, so changing that
     * definition changes validation in both the camera and the editor.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): VideoCreationViewModel {
        // Several names differ from the types supplied. exportParamsHolder takes a PlayerHolder,
        // effectsRepository an EditorHistory, musicEditorLauncher a DialogCallback, coverProvider
        // an ExtensionMode and captionsApiServiceInitializer a CaptionsService.
        return VideoCreationViewModel(
            context = scope.get(Context::class),
            mediaContentObserver = scope.get(MediaObserver::class),
            editorConfig = scope.get(EditorConfig::class),
            exportParamsHolder = scope.get(PlayerHolder::class),
            exportFlowManager = scope.get(ExportManager::class),
            publishManager = scope.get(PublishManager::class),
            effectsRepository = scope.get(EditorHistory::class),
            sessionHelper = scope.get(EditorSession::class),
            sdkCompatibilityDetector = scope.get(FaceArAvailability::class),
            musicEditorLauncher = scope.get(DialogCallback::class),
            coverProvider = scope.get(ExtensionMode::class),
            cameraAudioTrackHolder = scope.get(SessionHolder::class),
            videoValidator = scope.get(FileValidator::class, named("videoDataValidator")),
            imageValidator = scope.get(FileValidator::class, named("imageDataValidator")),
            confirmationDialogProvider = scope.get(DialogHost::class),
            loadingDialogProvider = scope.get(LoadingScreen::class),
            draftManager = scope.get(DraftManager::class),
            draftsContentProvider = scope.get(ContentPicker::class, named("draftsContentProvider")),
            sessionManager = scope.get(SessionManager::class),
            imageToVideoMaker = scope.get(PictureSaver::class),
            thumbCollectorsCache = scope.get(ThumbCollectorRegistry::class),
            videoPlayerProvider = scope.get(VideoPlayerProvider::class),
            externalDraftInterceptor = scope.get(ExternalDraftInterceptor::class),
            captionsApiServiceInitializer = scope.get(CaptionsService::class),
            externalSdkAnalyticsDispatcher = scope.get(ExternalAnalyticsDispatcher::class),
            mediaContentProvider = scope.get(ContentPicker::class, named("openFromGalleryMediaDataProvider")),
        )
    }
}
