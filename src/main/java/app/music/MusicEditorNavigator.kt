/*
 * Opens the music editor fragment in the activity's fragment container when a dialog result
 * arrives, passing the received MusicEditorParams on to the new fragment.
 */
package app.music

import androidx.appcompat.app.AppCompatActivity
import app.draft.R
import app.json.DialogCallback
import music.MusicEditorParams
import files.showFragment
import music.editor.MusicEditorFragment
import java.lang.ref.WeakReference

/**
 * The implementation of the music editor opening.
 * */
class MusicEditorNavigator: DialogCallback {

    override fun onResult(
        requestCode: Int,
        activityRef: WeakReference<AppCompatActivity?>,
        params: MusicEditorParams
    ) {
        // The activity is held weakly; if it has already been collected, the result is dropped and
        // nothing is shown.
        activityRef.get()?.let { activity ->
            activity.supportFragmentManager.showFragment(
                MusicEditorFragment.newInstance(params),
                "MusicEditorFragment",
                R.id.fragmentContainer,
                cancelable = true
            )
        }
    }
}
