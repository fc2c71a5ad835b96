/*
 * Callback that returns the given activity's ViewModelStore, read from the activity at each
 * invoke.
 */
package com.fenriro.sdk.ve.flow

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
