/*
 * Inflates the layout chosen for the poll kind, lets it refresh its captions, measures it at most
 * maxWidth wide with unbounded height, lays it out at that size and draws it into a new bitmap.
 */
package interaction

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import app.editor.CaptionsEditor
import app.editor3.PollKind
import res.R.layout as Layouts

/**
 * The interactive view of each kind, with its placeholders, drawn for the board at most
 * [maxWidth] wide.
 */
fun PollKind.drawInteraction(context: Context, maxWidth: Int): Bitmap {
    val layout = when (this) {
        PollKind.POLL -> Layouts.view_interaction_poll
        PollKind.QUIZ -> Layouts.view_interaction_quiz
        PollKind.QUESTION -> Layouts.view_interaction_question
        PollKind.INTEREST -> Layouts.view_interaction_interest
    }
    val view = LayoutInflater.from(context).inflate(layout, null)
    (view as CaptionsEditor).refresh()
    view.measure(
        View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    // A view measured to zero still yields a 1×1 bitmap rather than failing.
    return Bitmap.createBitmap(view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        .also { view.draw(Canvas(it)) }
}
