package app.di.modules

import app.camera.EffectsResourceProvider
import app.json.EditorSession
import app.timeline3.SessionManager
import app.session.effects.AspectSettingsController
import app.session.effects.MusicEffectsController
import rt.b_2
import app.draft2.DraftManager
import app.draft2.FileProvider
import storage.FileStorage

object SessionManagerDefinition : qp.p_2<iu.a_2, fu.a_2, SessionManager> {

    override fun invoke(scope: iu.a_2, params: fu.a_2): SessionManager {
        // SessionManager gets FileProvider both directly and as FileStorage's own dependency.
        // zoomEffectsController is given an AspectSettingsController, so the parameter name and
        // the supplied type differ.
        return SessionManager(
            effectsResourceProvider = scope.c(EffectsResourceProvider::class),
            fileProvider = scope.c(FileProvider::class),
            musicEffectsController = scope.c(MusicEffectsController::class),
            zoomEffectsController = scope.c(AspectSettingsController::class),
            fileStorage = scope.c(FileStorage::class),
            editorSession = scope.c(EditorSession::class),
            context = b_2.b(scope),
            draftManager = scope.c(DraftManager::class)
        )
    }
}
