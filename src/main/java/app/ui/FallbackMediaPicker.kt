/*
 * Answers every request with no media. createRequest logs a warning, shows a short toast and
 * returns empty Content rather than RequestUi, so no intent is started. launch gives the callback
 * an empty list without using the host or the intent.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.ui.ContentPicker.PickerState
import java.lang.ref.WeakReference

class FallbackMediaPicker : ContentPicker<List<Uri>, FragmentActivity> {
  override fun createRequest(context: Context, extras: Bundle): PickerState<List<Uri>> {
    Log.w("MediaContentProvider", "Add ve-gallery-sdk module to start from Gallery")
    Toast.makeText(context, "Cannot open Gallery screen", Toast.LENGTH_SHORT).show()
    return PickerState.Content(emptyList())
  }

  override fun launch(hostComponent: WeakReference<FragmentActivity>, intent: Intent, block: (content: List<Uri>) -> Unit) {
    block(emptyList())
  }
}
