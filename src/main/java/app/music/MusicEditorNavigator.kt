package app.music

import androidx.appcompat.app.AppCompatActivity
import app.json.DialogCallback
import app.video.VideoRangeList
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
        videoRanges: VideoRangeList
    ) {
        // If the activity has already been collected, the call does nothing and no fragment is
        // shown.
        activityRef.get()?.let { activity ->
            activity.supportFragmentManager.showFragment(
                MusicEditorFragment.newInstance(videoRanges),
                "MusicEditorFragment",
                requestCode,
                cancelable = true
            )
        }
    }
}
