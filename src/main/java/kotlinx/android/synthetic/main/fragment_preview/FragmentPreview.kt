package kotlinx.android.synthetic.main.fragment_preview

import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.fenriro.sdk.ve.R

val Fragment.previewBlurView: View get() = requireView().findViewById<View>(R.id.previewBlurView)!!
val Fragment.previewContainer: ConstraintLayout get() = requireView().findViewById<ConstraintLayout>(R.id.previewContainer)!!
val Fragment.previewImageView: ImageView get() = requireView().findViewById<ImageView>(R.id.previewImageView)!!
val Fragment.previewVideoSurface: SurfaceView get() = requireView().findViewById<SurfaceView>(R.id.previewVideoSurface)!!
val Fragment.selectButton: TextView get() = requireView().findViewById<TextView>(R.id.selectButton)!!
