package app.drafts

import android.net.Uri
import app.config.grantTestLicence
import app.di2.ArEffectsStarter
import app.draft.VideoCreationViewModel
import app.draft2.DraftManager
import app.effects.media.RecordingType
import app.json.EditorSession
import app.video.VideoRecordRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DraftsTest {

    private lateinit var koin: Koin

    @Before
    fun start() {
        grantTestLicence()
        ArEffectsStarter().start(RuntimeEnvironment.getApplication())
        koin = GlobalContext.get()
    }

    @After
    fun stop() = stopKoin()

    private fun clip(fromMs: Long, toMs: Long) = VideoRecordRange(
        durationMs = 5000, speed = 1f, sourceUri = Uri.fromFile(File(RuntimeEnvironment.getApplication().filesDir, "clip.mp4")),
        playFromMs = fromMs, playToMs = toMs, type = RecordingType.CAMERA, pipApplied = false, containsAudio = true,
    )

    /** Drafts are told apart by the millisecond they were made in. */
    private fun nextMillisecond() = Thread.sleep(2)

    @Test
    fun sessionIsSavedAsDraftListedOpenedAndDeleted() {
        val creation = koin.get<VideoCreationViewModel>()
        val screen = koin.get<DraftsViewModel>()
        val manager = koin.get<DraftManager>()
        val recorded = manager.current.value
        creation.setVideoRanges(listOf(clip(1000, 3000)))
        nextMillisecond()
        creation.resetDraft()
        ShadowLooper.idleMainLooper()

        val listed = screen.drafts.value
        assertEquals(2, listed.size)
        val saved = listed.single { it.isSameDraft(recorded) }
        assertEquals(2000, saved.durationMs)
        assertFalse(manager.current.value.isSameDraft(saved))

        nextMillisecond()
        creation.openDraft(saved, false)
        ShadowLooper.idleMainLooper()
        val opened = manager.current.value
        assertTrue(opened.parent!!.isSameDraft(saved))
        val restored = koin.get<EditorSession>().primaryStorage!!.videoRecords.single() as VideoRecordRange
        assertEquals(1000L to 3000L, restored.playFromMs to restored.playToMs)

        screen.removeDraft(saved)
        assertFalse(saved.dir.exists())
        assertFalse(screen.drafts.value.any { it.isSameDraft(saved) })
    }
}
