/*
 * Predicate that accepts only TitledImageView instances already measured with a positive width.
 */
package app.media.picker

import android.view.View
import com.fenriro.sdk.core.ui.widget.TitledImageView

object MeasuredTitledImageFilter : (View) -> Boolean {
    override fun invoke(view: View): Boolean = view is TitledImageView && view.measuredWidth > 0
}
