/*
 * Defines a picker that either returns content at once or returns an intent for the host to start.
 * launch delivers the result to a callback. Hosts are held weakly, and attach and close do nothing
 * unless overridden.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference

interface ContentPicker<T, V : Any> {
  sealed class PickerState<T> {
    data class Content<T>(val content: T) : PickerState<T>()
    data class RequestUi<T>(val intent: Intent) : PickerState<T>()
  }

  fun attach(hostComponent: WeakReference<V>) {}
  fun close(hostComponent: WeakReference<V>) {}
  fun launch(
    hostComponent: WeakReference<V>,
    intent: Intent,
    block: (content: T) -> Unit
  )

  fun createRequest(context: Context, extras: Bundle): PickerState<T>
}
