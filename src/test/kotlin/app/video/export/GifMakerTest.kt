package app.video.export

import app.config.TestMediaStore
import app.config.startBehindTestLicence
import app.draft.VideoCreationViewModel
import app.draft2.DraftManager
import app.effects.media.RecordingType
import app.video.VideoRecordRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** GIFs are made by the ffmpeg executable in the app's native library folder. */
@RunWith(RobolectricTestRunner::class)
class GifMakerTest {
    @get:Rule val tmp = TemporaryFolder()

    @After
    fun stop() = stopKoin()

    @Test
    fun savedDraftGetsAGifCoverOfItsFirstVideo() {
        val koin = startBehindTestLicence()
        TestMediaStore.install()
        val video = TestMediaStore.insert(TestMediaStore.makeVideo(tmp.root, "clip", 3), "video/mp4", 3000)
        val creation = koin.get<VideoCreationViewModel>()
        val manager = koin.get<DraftManager>()
        val recorded = manager.current.value
        creation.setVideoRanges(listOf(VideoRecordRange(durationMs = 3000, speed = 1f, sourceUri = video, playFromMs = 0, playToMs = 3000,
            type = RecordingType.GALLERY, pipApplied = false, containsAudio = true)))
        Thread.sleep(2)
        creation.resetDraft()
        ShadowLooper.idleMainLooper()

        val cover = File(manager.drafts.value.single { it.isSameDraft(recorded) }.preview.uri.path!!)
        assertEquals("draft_preview.gif", cover.name)
        // ffmpeg writes it in the background; a whole GIF ends with its trailer byte.
        repeat(200) { if (!cover.isGif()) Thread.sleep(100) }
        assertTrue(cover.isGif())
    }

    private fun File.isGif() = exists() && readBytes().let { it.size > 6 && String(it, 0, 6) == "GIF89a" && it.last() == 0x3B.toByte() }
}
