package kotlinx.android.synthetic.main.fragment_preview.view

import android.view.SurfaceView
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenriro.sdk.ve.R

val View.previewContainer: ConstraintLayout get() = findViewById<ConstraintLayout>(R.id.previewContainer)!!
val View.previewVideoSurface: SurfaceView get() = findViewById<SurfaceView>(R.id.previewVideoSurface)!!
