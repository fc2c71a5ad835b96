/*
 * Koin definition that builds CaptionsProcessor from the scope's EditorSession and
 * CaptionsProcessor2, both resolved without a qualifier. The session is passed first and
 * CaptionsProcessor2 second, positionally, so the order must stay as it is.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.captions3.CaptionsProcessor
import app.captions3.CaptionsProcessor2
import app.json.EditorSession

internal class TimelineStateDefinition private constructor() : Function2<Scope, ParametersHolder, CaptionsProcessor> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): CaptionsProcessor {
        val editorSession = scope.get(EditorSession::class, null, null) as EditorSession
        val captionsProcessor2 = scope.get(CaptionsProcessor2::class, null, null) as CaptionsProcessor2
        return CaptionsProcessor(editorSession, captionsProcessor2)
    }

    companion object {
        val INSTANCE = TimelineStateDefinition()
    }
}
