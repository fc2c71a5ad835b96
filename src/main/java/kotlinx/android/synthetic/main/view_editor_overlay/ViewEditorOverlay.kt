/*
 * Gives a fragment typed access to three views of its layout by id. Each read looks the view up
 * again, and throws if the fragment has no view yet or the id is absent.
 */
package kotlinx.android.synthetic.main.view_editor_overlay

import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.fenriro.sdk.ve.R

val Fragment.editorBoardView: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.editorBoardView)!!
val Fragment.editorFrameContainer: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.editorFrameContainer)!!
val Fragment.editorLinearContainer: LinearLayout get() = requireView().findViewById<LinearLayout>(R.id.editorLinearContainer)!!
