/*
 * Shows a GalleryFragment2 in an activity's v2slider_container as a content picker. createRequest
 * packs extras into an Intent, and launch parses them back with MediaPickerContract into
 * GalleryPagerArgs. Unlike the image launcher, it commits the fragment transaction itself on the
 * host activity's manager.
 */
package app.gallery

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.effects.media.MediaPickerContract
import app.gallery.ui.GalleryFragment2
import app.gallery.ui.GalleryPagerArgs
import app.media.MediaType
import app.resources.R
import app.ui.ContentPicker
import app.ui.ContentPicker.PickerState
import java.lang.ref.WeakReference

class VideoGalleryLauncher : ContentPicker<List<Uri>, FragmentActivity> {

	override fun attach(hostComponent: WeakReference<FragmentActivity>) {}

	override fun createRequest(
		context: Context, extras: Bundle
	): PickerState<List<Uri>> {
		val intent = Intent().apply { putExtras(extras) }
		return PickerState.RequestUi(intent)
	}

	override fun launch(
		hostComponent: WeakReference<FragmentActivity>,
		intent: Intent,
		block: (List<Uri>) -> Unit
	) {
		// If there are no extras or the bundle does not parse, launch ends without showing any UI.
		val launchArgs = intent.extras?.let(MediaPickerContract::parseBundle) ?: return
		val mode = launchArgs.mode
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
		// A cleared weak reference skips everything. The tag check keeps another launch from
		// adding a second gallery while one is in the manager.
		hostComponent.get()?.supportFragmentManager?.let { fragmentManager ->
			if(fragmentManager.findFragmentByTag("GalleryContainer") == null) {
				// addToBackStack lets Back pop the gallery and restore what the container showed
				// before.
				fragmentManager
					.beginTransaction()
					.replace(R.id.v2slider_container,
						GalleryFragment2.newInstance(pagerArgs),
						"GalleryContainer")
					.addToBackStack("GalleryContainer")
					.commit()
			}
		}
	}
}
