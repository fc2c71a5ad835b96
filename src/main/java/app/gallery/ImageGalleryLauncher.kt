/*
 * Opens the gallery screen as a content picker hosted by a fragment. createRequest packs the
 * caller's extras into an Intent, and launch reads those extras back as picker arguments, turns
 * them into GalleryPagerArgs and puts a GalleryFragment2 into the activity's v2slider_container.
 * The external flag only chooses which fragment-replace helper is used.
 */
package app.gallery

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.effects.media.MediaPickerContract
import app.gallery.ui.GalleryFragment2
import app.gallery.ui.GalleryPagerArgs
import app.media.MediaType
import app.resources.R
import app.ui.ContentPicker
import app.ui.ContentPicker.PickerState
import files.replaceFragment
import files.replaceFragmentWithOptions
import java.lang.ref.WeakReference

class ImageGalleryLauncher(private val external: Boolean) : ContentPicker<List<Uri>, Fragment> {


	override fun attach(hostComponent: WeakReference<Fragment>) {}

	override fun createRequest(
		context: Context, extras: Bundle
	): PickerState<List<Uri>> {
		val intent = Intent().apply { putExtras(extras) }
		return PickerState.RequestUi(intent)
	}

	override fun launch(
		hostComponent: WeakReference<Fragment>,
		intent: Intent,
		block: (List<Uri>) -> Unit
	) {
		// If the intent has no extras, or parseBundle yields null, launch returns and nothing is
		// shown.
		val launchArgs = intent.extras?.let(MediaPickerContract::parseBundle) ?: return

		val mode = launchArgs.mode
		// Each flag is true only when its type is listed, so a types list holding only Video gives
		// supportsVideo true and supportsImage false.
		val hasVideo = launchArgs.types.contains(MediaType.Video)
		val hasImages = launchArgs.types.contains(MediaType.Image)
		val maxSelection = launchArgs.maxCount
		val minSelection = launchArgs.minCount

		val pagerArgs = GalleryPagerArgs(
			supportsVideo = hasVideo,
			supportsImage = hasImages,
			maxItems = maxSelection,
			minItems = minSelection,
			mode = mode
		)

		if (external) {
			// The manager comes from the host fragment's activity, not from the fragment's child
			// manager. A cleared weak reference makes this a no-op, and requireActivity throws if
			// the fragment is not attached.
			hostComponent.get()?.requireActivity()?.supportFragmentManager?.let { fragmentManager ->
				fragmentManager.replaceFragmentWithOptions(
					GalleryFragment2.newInstance(pagerArgs),
					"GalleryContainer",
					containerId = R.id.v2slider_container,
					true
				)
			}
		} else {
			// This uses the same fragment, tag, container and flag as the external branch; only
			// the helper differs.
			hostComponent.get()?.requireActivity()?.supportFragmentManager?.let { fragmentManager ->
				fragmentManager.replaceFragment(
					GalleryFragment2.newInstance(pagerArgs),
					"GalleryContainer",
					containerId = R.id.v2slider_container,
					true
				)
			}
		}
	}
}
