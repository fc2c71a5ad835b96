/*
 * Ignores clicks that come within interval milliseconds of the last accepted click, measured with
 * elapsedRealtime.
 */
package app.ui

import android.os.SystemClock
import android.view.View

class SafeClickListener(
  private var interval: Int,
  private val onSafeCLick: (View) -> Unit
) : View.OnClickListener {
  private var lastClickTime: Long = 0L

  override fun onClick(v: View) {
    // With interval 500, a click 300 ms after an accepted one is dropped.
    if (SystemClock.elapsedRealtime() - lastClickTime < interval) {
      return
    }

    lastClickTime = SystemClock.elapsedRealtime()
    onSafeCLick.invoke(v)
  }
}
