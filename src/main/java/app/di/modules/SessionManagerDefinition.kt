package app.di.modules

import app.camera.EffectsResourceProvider
import app.json.EditorSession
import app.timeline3.SessionManager
import app.session.effects.AspectSettingsController
import app.session.effects.MusicEffectsController
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.DraftManager
import app.draft2.FileProvider
import storage.FileStorage

object SessionManagerDefinition : Function2<Scope, ParametersHolder, SessionManager> {

    override fun invoke(scope: Scope, params: ParametersHolder): SessionManager {
        // SessionManager gets FileProvider both directly and as FileStorage's own dependency.
        // zoomEffectsController is given an AspectSettingsController, so the parameter name and
        // the supplied type differ.
        return SessionManager(
            effectsResourceProvider = scope.get(EffectsResourceProvider::class),
            fileProvider = scope.get(FileProvider::class),
            musicEffectsController = scope.get(MusicEffectsController::class),
            zoomEffectsController = scope.get(AspectSettingsController::class),
            fileStorage = scope.get(FileStorage::class),
            editorSession = scope.get(EditorSession::class),
            context = scope.androidContext(),
            draftManager = scope.get(DraftManager::class)
        )
    }
}
