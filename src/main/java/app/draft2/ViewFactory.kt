/*
 * Factory contract that builds a View from a supplied Context.
 */
package app.draft2

import android.content.Context
import android.view.View

interface ViewFactory {
    fun createView(context: Context): View
}
