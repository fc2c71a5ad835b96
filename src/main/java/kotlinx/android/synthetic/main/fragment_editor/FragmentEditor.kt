/*
 * Fragment extensions for the editor's parent frame and overlay; each read searches requireView by
 * id and throws without a view or a match.
 */
package kotlinx.android.synthetic.main.fragment_editor

import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.fenriro.sdk.ve.R
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView

val Fragment.editorParentView: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.editorParentView)!!
val Fragment.editorOverlayView: EditorOverlayView get() = requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)!!
