/*
 * Looks up two views by id below any view on each read; the !! makes a missing id throw instead of
 * giving null.
 */
package kotlinx.android.synthetic.main.view_editor_overlay.view

import android.view.SurfaceView
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.fenriro.sdk.ve.R

val View.editorSurfaceView: SurfaceView get() = findViewById<SurfaceView>(R.id.editorSurfaceView)!!
val View.editorBackView: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.editorBackView)!!
