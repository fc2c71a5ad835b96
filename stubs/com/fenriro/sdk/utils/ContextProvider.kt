// Stand-in for the engine SDK's holder of the application context.
package com.fenriro.sdk.utils

import android.content.Context

object ContextProvider {
    @Volatile
    var context: Context? = null
        private set

    @JvmStatic
    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
