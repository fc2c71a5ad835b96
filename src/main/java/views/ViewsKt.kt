/*
 * Sets a progress bar's progress, with the change animated or not.
 */
package views

import android.widget.ProgressBar

fun ProgressBar.setSeekBarProgress(progress: Int, withAnimation: Boolean) = setProgress(progress, withAnimation)
