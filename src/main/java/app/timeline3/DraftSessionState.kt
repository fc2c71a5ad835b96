/*
 * Holds a fragment stack, a force-restore flag and the editor entry screen.
 */
package app.timeline3

import app.ui.BaseInsetsFragment
import app.video.EditorScreen
import java.util.Stack

class DraftSessionState(
    val session: Stack<BaseInsetsFragment>,
    val forceRestore: Boolean,
    val entryPoint: EditorScreen
)
