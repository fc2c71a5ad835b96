/*
 * Removes Paste from an EditText's floating text menus by installing one callback for both the
 * selection and the insertion action modes.
 */
package app.ui2

import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

fun EditText.disablePaste() {
    val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = true
        override fun onDestroyActionMode(mode: ActionMode?) = Unit
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
            menu.removeItem(android.R.id.paste)
            return true
        }
    }

    // The insertion action-mode callback exists only from API 23, so below that only the selection
    // menu is changed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        customInsertionActionModeCallback = callback
    }
    customSelectionActionModeCallback = callback
}
