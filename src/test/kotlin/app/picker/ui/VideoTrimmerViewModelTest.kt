package app.picker.ui

import android.net.Uri
import android.util.Range
import app.config.startBehindTestLicence
import app.editor3.EditTool
import app.effects.media.RecordingType
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.data.EditorAspectSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoTrimmerViewModelTest {

    private lateinit var viewModel: VideoTrimmerViewModel

    @Before
    fun start() {
        viewModel = startBehindTestLicence().get()
    }

    @After
    fun stop() = stopKoin()

    private fun range(durationMs: Long) = VideoRecordRange(
        durationMs = durationMs, speed = 1f, sourceUri = Uri.parse("file:///video.mp4"),
        type = RecordingType.GALLERY, pipApplied = false, containsAudio = true
    )

    private fun load(vararg durationsMs: Long) =
        viewModel.loadVideoRanges(durationsMs.map { range(it) }, false, EditorAspectSettings._4_3)

    @Test
    fun trimmingTheSelectedRangeChangesItsPlayedPart() {
        load(10_000, 10_000)
        assertFalse(viewModel.hasChanges())
        viewModel.selectRange(viewModel.videoRangesOf[0])
        viewModel.selectEditTool(EditTool.TRIM)
        assertTrue(viewModel.isTrimMode)
        viewModel.updateEditedRange(Range(2_000L, 8_000L), 6_000, isTrimmer = true, isFinished = true)
        assertEquals(2_000L..8_000L, viewModel.videoRangesOf[0].let { it.playFromMs..it.playToMs })
        assertEquals(16_000L, viewModel.editorConfig.totalDuration)
        assertTrue(viewModel.hasChanges())
    }

    @Test
    fun editsBelowTheLimitsAreRefused() = runBlocking {
        load(10_000)
        viewModel.selectRange(viewModel.videoRangesOf[0])
        // A trim shorter than a second is not applied.
        viewModel.updateEditedRange(Range(0L, 900L), 900, isTrimmer = true, isFinished = true)
        assertEquals(10_000L, viewModel.videoRangesOf[0].playLengthMs)
        // The only range cannot be deleted.
        viewModel.selectEditTool(EditTool.DELETE)
        assertEquals(VideoTrimmerViewModel.ActionError.DELETE, viewModel.actionErrorsLive.first()?.peekContent())
        // At the very start of a range a split would leave a piece under a second.
        viewModel.selectEditTool(EditTool.SPLIT)
        assertEquals(VideoTrimmerViewModel.ActionError.SPLIT, viewModel.actionErrorsLive.first()?.peekContent())
        assertEquals(1, viewModel.videoRangesOf.size)
        assertTrue(viewModel.canAddVideoLive.value)
        // A restored session loads again; a minute of video leaves no room for more.
        viewModel.loadVideoRanges(listOf(range(30_000), range(30_000)), true, null)
        assertFalse(viewModel.canAddVideoLive.value)
    }
}
