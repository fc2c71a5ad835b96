/*
 * The same preview container and surface lookups, but on any View: each read searches that view
 * and its descendants and throws when none has the id.
 */
package kotlinx.android.synthetic.main.fragment_preview.view

import com.fenriro.sdk.core.ui.widget.RoundedConstraintLayout
import android.view.SurfaceView
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenriro.sdk.ve.R

val View.previewContainer: RoundedConstraintLayout get() = findViewById<RoundedConstraintLayout>(R.id.previewContainer)!!
val View.previewVideoSurface: SurfaceView get() = findViewById<SurfaceView>(R.id.previewVideoSurface)!!
