/*
 * Finds the editor fragment by its tag; returns null if it is absent or of another type.
 */
package ext

import androidx.fragment.app.FragmentManager
import editor.EditorFragment

fun FragmentManager.findEditorFragment(): EditorFragment? =
    findFragmentByTag("EditorFragment") as? EditorFragment
