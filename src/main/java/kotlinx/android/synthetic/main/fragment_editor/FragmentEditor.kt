package kotlinx.android.synthetic.main.fragment_editor

import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.fenriro.sdk.ve.R

val Fragment.editorParentView: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.editorParentView)!!
val Fragment.editorOverlayView: RelativeLayout get() = requireView().findViewById<RelativeLayout>(R.id.editorOverlayView)!!
