/*
 * Tests the gallery's GalleryPagerViewModel as Koin provides it, using in-memory resources with
 * file URIs and no media store. Each test must call galleryViewModel first, because that call
 * starts Koin, fills config and sets the mode and limit. numbered turns the view model's live list
 * into resource and serial-number pairs, so selection order can be checked.
 */
package app.gallery.ui

import android.net.Uri
import app.config.startBehindTestLicence
import app.effects.media.GalleryMode
import app.json.EditorConfig
import gallery.resource.GalleryResource
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * The gallery screen's view model as GalleryFragment2 gets it from Koin, given the mode and limit
 * from the fragment's arguments.
 */
@RunWith(RobolectricTestRunner::class)
class GalleryPagerViewModelTest {

    /**
     * Set by galleryViewModel; reading it before that call throws.
     */
    private lateinit var config: EditorConfig

    private fun galleryViewModel(mode: GalleryMode, maxItems: Int): GalleryPagerViewModel {
        val koin = startBehindTestLicence()
        config = koin.get()
        return koin.get<GalleryPagerViewModel>().apply { setModeAndLimit(mode, maxItems) }
    }

    private fun image(name: String) = ImageGalleryResource(Uri.parse("file:///$name.jpg"), "Camera", 1920, 1080, "image/jpeg", null)

    private fun video(name: String, durationMs: Long) = VideoGalleryResource(
        durationMs = durationMs, speed = 1f, sourceUri = Uri.parse("file:///$name.mp4"),
        height = 1920, width = 1080, mimeType = "video/mp4", containsAudio = true,
    )

    /**
     * Null while the live data has no value yet.
     */
    private val GalleryPagerViewModel.numbered: List<Pair<GalleryResource, Int>>?
        get() = mediaItemsLiveData.value?.map { it.resource to it.serialNumber }

    @After
    fun stop() = stopKoin()

    @Test
    fun selectionIsNumberedAndStopsAtTheLimit() {
        val viewModel = galleryViewModel(GalleryMode.NORMAL, 2)
        val a = image("a")
        val b = video("b", 1000)
        viewModel.toggleItemSelection(a)
        viewModel.toggleItemSelection(b)
        // A third pick over the limit of 2 is not added; instead maxReachedEvent carries the
        // limit.
        viewModel.toggleItemSelection(image("c"))
        assertEquals(listOf(a to 1, b to 2), viewModel.numbered)
        assertEquals(2, viewModel.maxReachedEvent.value?.peekContent())

        viewModel.toggleItemSelection(a)
        // Removing the first pick renumbers the remaining one from 2 to 1.
        assertEquals(listOf(b to 1), viewModel.numbered)
        assertFalse(viewModel.isSelected(a))
    }

    @Test
    fun savedSelectionIsKeptPerModeUntilCleared() {
        val viewModel = galleryViewModel(GalleryMode.NORMAL, 5)
        val a = image("a")
        viewModel.toggleItemSelection(a)
        viewModel.saveSelection()
        // Picked after saving, so it is not part of the saved selection.
        viewModel.toggleItemSelection(image("b"))

        viewModel.setModeAndLimit(GalleryMode.ADD_TO_TRIMMER, 5)
        viewModel.refreshSelectedMedia()
        // The saved selection belongs to NORMAL mode, so ADD_TO_TRIMMER shows nothing.
        assertEquals(emptyList<GalleryResource>(), viewModel.selectedMedia)

        viewModel.setModeAndLimit(GalleryMode.NORMAL, 5)
        viewModel.refreshSelectedMedia()
        // Back in NORMAL, only the saved pick returns; the later one is dropped.
        assertEquals(listOf(a to 1), viewModel.numbered)

        viewModel.clearSavedSelection()
        viewModel.refreshSelectedMedia()
        assertEquals(emptyList<GalleryResource>(), viewModel.selectedMedia)
    }

    @Test
    fun durationCountsTrimmedVideosAndPhotosAgainstTheEditorMaximum() {
        val viewModel = galleryViewModel(GalleryMode.NORMAL, 5)
        // With length max + 10000 ms and playFromMs 10000, the part left to play is exactly the
        // editor maximum, which still counts as valid.
        val long = video("long", config.maxDurationMs + 10_000).apply { playFromMs = 10_000 }
        viewModel.toggleItemSelection(long)
        assertTrue(viewModel.isDurationValid())
        // The limit is reported in whole seconds, the maximum divided by 1000.
        assertEquals(config.maxDurationMs / 1000, viewModel.getDurationLimit())

        viewModel.toggleItemSelection(image("photo"))
        // Any time the photo adds pushes the total over the maximum.
        assertFalse(viewModel.isDurationValid())

        viewModel.clearSelections(listOf(long))
        assertTrue(viewModel.isDurationValid())
        // null clears every selection, while a list clears only the items in it.
        viewModel.clearSelections(null)
        assertEquals(emptyList<GalleryResource>(), viewModel.selectedMedia)
    }
}
