/*
 * Declares how the tool list is obtained, given the hasPipAction flag.
 */
package app.picker.ui

import app.editor3.EditTool

internal interface ActionSource {
    fun getActions(hasPipAction: Boolean): MutableList<EditTool>
}
