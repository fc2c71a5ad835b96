package app.camera2

import android.view.View
import androidx.fragment.app.Fragment
import app.camera.TimerActionProvider

/**
 * Opens the hands-free sheet, whose picker sets the countdown on the shared camera view model.
 */
internal class HandsFreeTimerActionProvider : TimerActionProvider {
    override fun showTimer(fragment: Fragment, countdownSeconds: Int?, anchor: View) {
        HandsFreeFragment.newInstance().show(fragment.childFragmentManager, HandsFreeFragment::class.java.simpleName)
    }
}
