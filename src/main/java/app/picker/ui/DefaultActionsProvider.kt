/*
 * Builds the default editing tool list and inserts volume adjustment when hasPipAction is true.
 */
package app.picker.ui

import app.editor3.EditTool

class DefaultActionsProvider : ActionSource {

    override fun getActions(hasPipAction: Boolean): MutableList<EditTool> {
        val actions = mutableListOf(
            EditTool.ROTATE,
            EditTool.SPLIT,
            EditTool.TRIM,
            EditTool.DELETE,
        )

        if (hasPipAction) {
            // Inserting at lastIndex puts it before DELETE, giving ROTATE, SPLIT, TRIM,
            // ADJUST_VOLUME, DELETE.
            actions.add(actions.lastIndex, EditTool.ADJUST_VOLUME)
        }

        return actions
    }
}
