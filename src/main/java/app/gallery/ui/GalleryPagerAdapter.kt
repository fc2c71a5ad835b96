/*
 * Backs a ViewPager2 with one page per entry in mediaTypes. Each page is a GalleryFragment whose
 * arguments pair the shared gallery mode with that entry's video or image type, so the list's
 * order sets the page order.
 */
package app.gallery.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.effects.media.GalleryMode
import app.media.MediaType

internal class GalleryPagerAdapter(
    private val mode: GalleryMode,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val mediaTypes: List<MediaType>
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    /**
     * The position indexes mediaTypes directly, and the two branches cover every MediaType, since
     * the when is used as a value.
     */
    override fun createFragment(position: Int): Fragment =
        when (getMediaTypes()[position]) {
            MediaType.Video -> GalleryFragment.newInstance(GalleryArgs(mode, galleryMediaType = GalleryMediaType.VIDEO))
            MediaType.Image -> GalleryFragment.newInstance(GalleryArgs(mode, galleryMediaType = GalleryMediaType.IMAGE))
        }

    fun getMediaTypes(): List<MediaType> = mediaTypes

    override fun getItemCount(): Int = getMediaTypes().count()
}
