package app.picker.ui

import android.content.Context
import android.view.View
import app.draft2.ViewFactory

/**
 * Empty factory: zero items, not infinite, and createView returns a blank View.
 */
class NoOpAdapterItem : ViewFactory {
    override fun isInfinite(): Boolean = false

    override fun createView(context: Context): View {
        return View(context)
    }

    override fun getCount(): Int {
        return 0
    }
}
