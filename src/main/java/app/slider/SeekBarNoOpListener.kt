/*
 * Leaves both touch callbacks empty, so subclasses implement only onProgressChanged.
 */
package app.slider

import android.widget.SeekBar

abstract class SeekBarNoOpListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(bar: SeekBar?) {}
    override fun onStopTrackingTouch(bar: SeekBar?) {}
}
