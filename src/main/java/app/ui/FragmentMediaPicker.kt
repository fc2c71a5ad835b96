/*
 * For hosts that are fragments. createRequest returns empty Content and launch passes an empty
 * list to the callback, ignoring the context, extras, host and intent.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.ui.ContentPicker.PickerState
import java.lang.ref.WeakReference

class FragmentMediaPicker : ContentPicker<List<Uri>, Fragment> {
  override fun createRequest(
    context: Context,
    extras: Bundle
  ): PickerState<List<Uri>> {
    return PickerState.Content(emptyList())
  }

  override fun launch(
    hostComponent: WeakReference<Fragment>,
    intent: Intent,
    block: (content: List<Uri>) -> Unit
  ) {
    block(emptyList())
  }
}
