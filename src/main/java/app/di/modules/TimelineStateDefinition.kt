package app.di.modules

import app.captions3.CaptionsProcessor
import app.captions3.CaptionsProcessor2
import app.json.EditorSession

/**
 * Yields a CaptionsProcessor built from the EditorSession and a CaptionsProcessor2.
 */
internal class TimelineStateDefinition private constructor() : Function2<iu.a_2, fu.a_2, CaptionsProcessor> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): CaptionsProcessor {
        val editorSession = scope.c(EditorSession::class, null, null) as EditorSession
        val captionsProcessor2 = scope.c(CaptionsProcessor2::class, null, null) as CaptionsProcessor2
        // Arguments are positional: EditorSession first, CaptionsProcessor2 second.
        return CaptionsProcessor(editorSession, captionsProcessor2)
    }

    companion object {
        val INSTANCE = TimelineStateDefinition()
    }
}
