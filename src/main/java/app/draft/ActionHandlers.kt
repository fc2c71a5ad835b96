/*
 * Factory whose every call returns a new DefaultActionHandler.
 */
package app.draft

import app.export.bundle.DefaultActionHandler

object ActionHandlers {

    fun createHandler(): ActionHandler = DefaultActionHandler()
}
