/*
 * Extension helpers that look up fragments in an activity's support fragment manager. Some look up
 * fragments by fixed tags. Others treat the name of a back stack entry as the fragment's tag,
 * which only works if fragments were added under a tag equal to that entry name. All helpers
 * accept a null activity and return null.
 */
package app.draft

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.camera2.CameraFragment
import app.picker.ui.VideoTrimmerFragment
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import editor.EditorFragment

internal fun <T : Fragment> AppCompatActivity.findFragmentByTag(tag: String, clazz: Class<T>): T? {
    val fragment = supportFragmentManager.findFragmentByTag(tag)
    // Class.cast throws ClassCastException if the fragment under this tag is of another type; a
    // missing tag gives null.
    return if (fragment != null) clazz.cast(fragment) else null
}

internal fun VideoCreationActivity?.findCameraFragment(): CameraFragment? =
    this?.findFragmentByTag("CameraFragment", CameraFragment::class.java)

internal fun AppCompatActivity?.findCurrentFragment(): Fragment? {
    return this?.supportFragmentManager?.run {
        // The last entry is the top of the stack. With 3 entries, index 2 is used; with 0 entries,
        // the result is null.
        val index = backStackEntryCount - 1
        if (index >= 0) findFragmentByTag(getBackStackEntryAt(index).name) else null
    }
}

internal fun VideoCreationActivity?.findEditorFragment(): EditorFragment? =
    this?.findFragmentByTag("EditorFragment", EditorFragment::class.java)

internal fun AppCompatActivity?.findPreviousFragment(): Fragment? {
    return this?.supportFragmentManager?.run {
        // The second-from-top entry. With 3 entries, index 1 is used; with fewer than 2 entries,
        // the result is null.
        val index = backStackEntryCount - 2
        if (index >= 0) findFragmentByTag(getBackStackEntryAt(index).name) else null
    }
}

internal fun VideoCreationActivity?.findTrimmerFragment(): VideoTrimmerFragment? =
    this?.findFragmentByTag("VideoTrimmerFragment", VideoTrimmerFragment::class.java)
