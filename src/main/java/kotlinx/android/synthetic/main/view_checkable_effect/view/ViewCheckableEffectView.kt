/*
 * View extensions for a checkable effect item's bordered image, title and icon; each read searches
 * by id and throws if the id is absent.
 */
package kotlinx.android.synthetic.main.view_checkable_effect.view

import com.fenriro.sdk.core.ui.widget.BorderedImageView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.fenriro.sdk.ve.R

val View.effectImageView: BorderedImageView get() = findViewById<BorderedImageView>(R.id.effectImageView)!!
val View.effectTitleView: TextView get() = findViewById<TextView>(R.id.effectTitleView)!!
val View.effectIcon: ImageView get() = findViewById<ImageView>(R.id.effectIcon)!!
