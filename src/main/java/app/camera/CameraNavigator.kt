/*
 * Navigation contract used to show fragments by tag and timer entries.
 */
package app.camera

import androidx.fragment.app.Fragment

interface CameraNavigator {
    fun showFragment(fragment: Fragment, tag: String)
    fun showTimer(entry: TimerEntry)
}
