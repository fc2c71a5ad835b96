/*
 * Builds the SessionManager from draft, storage and effects collaborators in the scope plus the
 * Android context. DraftManagerDefinition defers its own SlideSource and EditorSession lookups,
 * but this definition resolves both types at once. Both must therefore be resolvable when the
 * SessionManager is created.
 */
package app.di.modules

import app.camera.SlideSource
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

    /**
     * Other parameter names also differ from the types they receive. cameraSessionHelper takes a
     * SlideSource, sessionParamsProvider a FileProvider, editorSessionProvider a
     * MusicEffectsController and cameraSessionProvider a FileStorage.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): SessionManager {
        // SessionManager gets FileProvider both directly and as FileStorage's own dependency.
        // videoTrimmerSessionProvider is given an AspectSettingsController, so the parameter name and
        // the supplied type differ.
        return SessionManager(
            cameraSessionHelper = scope.get(SlideSource::class),
            sessionParamsProvider = scope.get(FileProvider::class),
            editorSessionProvider = scope.get(MusicEffectsController::class),
            videoTrimmerSessionProvider = scope.get(AspectSettingsController::class),
            cameraSessionProvider = scope.get(FileStorage::class),
            editorSessionHelper = scope.get(EditorSession::class),
            context = scope.androidContext(),
            draftManager = scope.get(DraftManager::class)
        )
    }
}
