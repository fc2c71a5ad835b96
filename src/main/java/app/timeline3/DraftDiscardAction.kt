/*
 * Implements discard by delegating to the draft manager's reset.
 */
package app.timeline3

import app.draft2.DraftManager
import app.export3.DiscardAction

class DraftDiscardAction (private val draftManager: DraftManager): DiscardAction {
    override fun discard() {
        draftManager.reset()
    }
}
