/*
 * Fragment extensions reaching the preview's blur view, rounded container, image, video surface
 * and select button by id. Each read searches from requireView again and throws without a view or
 * a match.
 */
package kotlinx.android.synthetic.main.fragment_preview

import com.fenriro.sdk.core.ui.widget.RoundedConstraintLayout
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.fenriro.sdk.ve.R

val Fragment.previewBlurView: BlurView get() = requireView().findViewById<BlurView>(R.id.previewBlurView)!!
val Fragment.previewContainer: RoundedConstraintLayout get() = requireView().findViewById<RoundedConstraintLayout>(R.id.previewContainer)!!
val Fragment.previewImageView: ImageView get() = requireView().findViewById<ImageView>(R.id.previewImageView)!!
val Fragment.previewVideoSurface: SurfaceView get() = requireView().findViewById<SurfaceView>(R.id.previewVideoSurface)!!
/**
 * Typed as TextView, so whatever view carries this id must be one.
 */
val Fragment.selectButton: TextView get() = requireView().findViewById<TextView>(R.id.selectButton)!!
