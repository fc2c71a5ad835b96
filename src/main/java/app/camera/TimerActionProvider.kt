package app.camera

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Opens the timer picker from a camera screen's timer button.
 */
interface TimerActionProvider {
    fun showTimer(fragment: Fragment, countdownSeconds: Int?, anchor: View)
}
