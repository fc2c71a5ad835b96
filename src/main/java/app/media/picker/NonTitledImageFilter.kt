/*
 * Predicate that accepts any view except a TitledImageView.
 */
package app.media.picker

import android.view.View
import com.fenriro.sdk.core.ui.widget.TitledImageView

object NonTitledImageFilter : (View) -> Boolean {
    override fun invoke(view: View): Boolean = view !is TitledImageView
}
