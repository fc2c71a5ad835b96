/*
 * Single-method callback that receives a request code, a weak reference to an activity that may be
 * null, and editor parameters.
 */
package app.json

import androidx.appcompat.app.AppCompatActivity
import music.MusicEditorParams
import java.lang.ref.WeakReference

fun interface DialogCallback {
    fun onResult(requestCode: Int, videoSourceDialog: WeakReference<AppCompatActivity?>, params: MusicEditorParams)
}
