/*
 * Opens the track browser bottom sheet from a host fragment, using picker arguments carried in an
 * intent. createRequest packs the caller's extras into an Intent, and launch later unpacks them
 * through TrackPickerContract. If the license lacks GarneRex support, the user gets a toast
 * instead.
 */
package audio.browser

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.audio.browser.GarneRexFragment
import app.audio.browser.BottomSheetArgs
import app.config.LicenseController
import app.draft2.TrackData
import app.effects.media.TrackPickerContract
import app.res.ids.R
import app.ui.ContentPicker
import app.ui.PickerHost
import files.ToastUtils
import java.lang.ref.WeakReference

class GarneRexLauncher : ContentPicker<TrackData, Fragment> {

    override fun launch(hostComponent: WeakReference<Fragment>, intent: Intent, block: (TrackData) -> Unit) {
        // The toast is skipped when the host has been released or has no context, but the method
        // still returns in both cases.
        if (!LicenseController.license.supportsGarneRex) {
            hostComponent.get()?.context?.let {
                ToastUtils.show(it, it.getString(R.string.not_supported_audio_browser))
            }
            return
        }
        // Missing extras, or a contract that cannot be parsed, end the launch without any feedback
        // to the user.
        val contract = intent.extras?.let { TrackPickerContract.parseBundle(it) } ?: return
        // Create the bottom sheet dialog fragment
        hostComponent.get()?.let { host ->
            val args = BottomSheetArgs(
                showVolume = host is PickerHost,
                track = contract.lastProvidedTrackData,
                type = contract.type,
                minDuration = contract.minDuration
            )
            // showVolume is true only when the host fragment implements PickerHost. If the weak
            // reference has already been cleared, no sheet is shown.
            val fragment = GarneRexFragment.newInstance(args)
            fragment.show(host.childFragmentManager, "GarneRexBottomSheet")
        }
    }

    override fun createRequest(context: Context, extras: Bundle): ContentPicker.PickerState<TrackData> =
        ContentPicker.PickerState.RequestUi(Intent().apply { putExtras(extras) })
}
