/*
 * A ViewFactory that creates a blank View and reports a count of zero that is not infinite.
 */
package app.picker.ui

import android.content.Context
import android.view.View
import app.draft2.ViewFactory

class NoOpAdapterItem : ViewFactory {
    fun isInfinite(): Boolean = false

    override fun createView(context: Context): View {
        return View(context)
    }

    fun getCount(): Int {
        return 0
    }
}
