/*
 * Drives the drafts flow end to end behind the test licence. VideoCreationViewModel records clips
 * into DraftManager's current draft. DraftsViewModel and the drafts screen of
 * VideoCreationActivity list, number, open and delete drafts. A Koin restart reloads them from the
 * files directory. Each test gets a fresh Koin from startBehindTestLicence and stops it
 * afterwards, so no DraftManager state carries between tests. Main-looper idling lets posted work
 * reach the LiveData values the assertions read.
 */
package app.drafts

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.draft.R
import app.audio.browser.waitUntil
import app.util.getCameraPermissions
import app.video.EditorScreen
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import files.requiredPermissions
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import app.config.SurfaceWithFrame
import app.config.startBehindTestLicence
import app.draft.VideoCreationViewModel
import app.draft2.Draft
import app.draft2.DraftManager
import app.effects.media.RecordingType
import app.picker.ui.VideoTrimmerFragment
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
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DraftsTest {

    /**
     * Reassigned by start(), which the restart test also calls directly to relaunch the object
     * graph.
     */
    private lateinit var koin: Koin

    @Before
    fun start() {
        koin = startBehindTestLicence()
    }

    @After
    fun stop() = stopKoin()

    /**
     * A 5000 ms camera clip played from fromMs to toMs. The default source is a 64-byte file in
     * filesDir, so the URI names an existing file.
     */
    private fun clip(fromMs: Long, toMs: Long, file: File = File(RuntimeEnvironment.getApplication().filesDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }) = VideoRecordRange(
        durationMs = 5000, speed = 1f, sourceUri = Uri.fromFile(file),
        playFromMs = fromMs, playToMs = toMs, type = RecordingType.CAMERA, pipApplied = false, containsAudio = true,
    )

    /** Drafts are told apart by the millisecond they were made in. */
    private fun nextMillisecond() = Thread.sleep(2)

    @Test
    @Config(shadows = [SurfaceWithFrame::class])
    fun sessionIsSavedAsDraftListedOpenedAndDeleted() {
        val creation = koin.get<VideoCreationViewModel>()
        val screen = koin.get<DraftsViewModel>()
        val manager = koin.get<DraftManager>()
        // The play range 1000–3000 ms gives a 2000 ms draft: the duration follows the played part,
        // not the clip's 5000 ms.
        val saved = saveSession(creation, manager, clip(1000, 3000))
        // The screen lists the saved draft, not the empty current one.
        assertEquals(listOf(saved), screen.drafts.value)
        assertEquals(2000, saved.durationMs)
        // resetDraft inside saveSession has already moved the manager to a new current draft.
        assertFalse(manager.current.value.isSameDraft(saved))

        // Keeps the draft made on opening from sharing the saved draft's creation millisecond.
        nextMillisecond()
        val activity = openFromTheDraftsScreen(saved)
        val opened = manager.current.value
        // Opening from the screen makes a new current draft whose parent is the saved draft,
        // rather than making the saved draft itself current.
        assertTrue(opened.parent!!.isSameDraft(saved))
        // The restored session holds exactly one clip, and it keeps the saved play range.
        val restored = koin.get<EditorSession>().primaryStorage!!.videoRecords.single() as VideoRecordRange
        assertEquals(1000L to 3000L, restored.playFromMs to restored.playToMs)
        // It opened in a running activity, and the trimmer's cancel goes back to the drafts.
        assertFalse(activity.isFinishing)
        val trimmer = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as VideoTrimmerFragment
        trimmer.requireView().findViewById<View>(R.id.trimmerActionCancelButton).performClick()
                // waitUntil polls until the fragment tagged DraftsFragment has a view again after
                // the trimmer's cancel.
                waitUntil("the drafts again") { activity.supportFragmentManager.findFragmentByTag("DraftsFragment")?.view != null }
        assertFalse(activity.isFinishing)

        // The directory is gone as soon as removeDraft returns. The screen's list only drops the
        // draft once the main looper has run.
        screen.removeDraft(saved)
        assertFalse(saved.dir.exists())
        ShadowLooper.idleMainLooper()
        assertFalse(screen.drafts.value.any { it.isSameDraft(saved) })
    }

    /** Opens [draft] as a user does: the drafts screen lists it and its picture is tapped. */
    private fun openFromTheDraftsScreen(draft: Draft): VideoCreationActivity {
        val activity = showDraftsScreen()
        activity.row(draft).findViewById<View>(R.id.draftItemThumbnailImage).performClick()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** The host's start on the drafts screen. */
    private fun showDraftsScreen(): VideoCreationActivity {
        val application = RuntimeEnvironment.getApplication()
        // The activity is built with camera and required permissions already granted to the
        // application.
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        val intent = Intent(application, VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.DRAFTS)
        // setup() takes the activity to its resumed, visible state. The extra idle lets the drafts
        // list fill its rows.
        return Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    private val VideoCreationActivity.rows get() = findViewById<RecyclerView>(R.id.draftsRecyclerView).children

    /**
     * Rows carry their Draft as the view tag. single fails the test when the draft has no row or
     * more than one.
     */
    private fun VideoCreationActivity.row(draft: Draft) = rows.single { (it.tag as Draft).isSameDraft(draft) }

    /** Records a clip into the current draft and starts a new one, as the creation screen does; returns the saved draft. */
    private fun saveSession(creation: VideoCreationViewModel, manager: DraftManager, clip: VideoRecordRange = clip(0, 1000)): Draft {
        // Captured before resetDraft replaces the current draft, so it can be found again in the
        // list afterwards.
        val recorded = manager.current.value
        creation.setVideoRanges(listOf(clip))
        // Gives the next current draft a creation millisecond apart from the one being saved.
        nextMillisecond()
        creation.resetDraft()
        ShadowLooper.idleMainLooper()
        // The list's entry is returned rather than recorded, since it carries the saved session's
        // duration.
        return manager.drafts.value.single { it.isSameDraft(recorded) }
    }

    @Test
    fun draftsAreNumberedByTheDraftsMadeBeforeThemWithoutRepeats() {
        val creation = koin.get<VideoCreationViewModel>()
        val screen = koin.get<DraftsViewModel>()
        val manager = koin.get<DraftManager>()
        val first = saveSession(creation, manager)
        val second = saveSession(creation, manager)
        val third = saveSession(creation, manager)
        // Newest first, the empty current draft (#4) left out.
        assertEquals(listOf(3, 2, 1), screen.drafts.value.map { it.sameDayIndex })
        assertEquals(listOf(third, second, first).map { it.creationTimestampMs }, screen.drafts.value.map { it.creationTimestampMs })
        assertEquals(4, manager.current.value.sameDayIndex)

        screen.removeDraft(second)
        ShadowLooper.idleMainLooper()
        // After removing #2 the others become 2 and 1, and the current draft becomes 3. Numbers
        // count the drafts still made before each one, so no number repeats or leaves a gap.
        assertEquals(listOf(2, 1), screen.drafts.value.map { it.sameDayIndex })
        assertEquals(3, manager.current.value.sameDayIndex)
    }

    @Test
    fun draftWhoseDirectoryIsGoneIsNotOpened() {
        val creation = koin.get<VideoCreationViewModel>()
        val manager = koin.get<DraftManager>()
        val saved = saveSession(creation, manager)
        // deleteRecursively returns true only when the whole directory went, so the draft stays
        // listed with no files behind it.
        assertTrue(saved.dir.deleteRecursively())

        nextMillisecond()
        val current = manager.current.value
        val activity = openFromTheDraftsScreen(saved)
        // No listed draft has a parent, so no opened copy was made, and nothing is shown in the
        // fragment container.
        assertTrue(manager.drafts.value.none { it.parent != null })
        assertEquals(null, activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer))
        // The list stays, and the current draft is not the missing one.
        assertTrue(activity.row(saved).isShown)
        assertTrue(manager.current.value.isSameDraft(current))
    }

    @Test
    fun removingAndSwitchingKeepAListWithACurrentDraft() {
        val creation = koin.get<VideoCreationViewModel>()
        val screen = koin.get<DraftsViewModel>()
        val manager = koin.get<DraftManager>()
        val first = saveSession(creation, manager)
        val saved = saveSession(creation, manager)
        val empty = manager.current.value

        // The drafts screen numbers its rows, newest first; a row's delete asks first and removes it once confirmed.
        val activity = showDraftsScreen()
        // Row names are the creation day in dd MMM yyyy in the default locale. The newer of the
        // two drafts from the same day adds "(2)".
        val day = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(first.creationTimestampMs))
        assertEquals(listOf("$day(2)", day), activity.rows.map { it.findViewById<TextView>(R.id.draftItemName).text.toString() }.toList())
        activity.row(first).findViewById<View>(R.id.draftOptionsButton).performClick()
        // The options button shows a popup window, and the delete entry is found in the latest
        // one.
        val delete = shadowOf(activity.application).latestPopupWindow.contentView.findViewById<TextView>(R.id.draftOptionsDeleteButton)
        assertEquals("Delete", delete.text.toString())
        delete.performClick()
        ShadowLooper.idleMainLooper()
        // Delete only opens a confirmation: the directory stays until the dialog's positive button
        // is pressed.
        assertTrue(first.dir.exists())
        val drafts = activity.supportFragmentManager.fragments.filterIsInstance<DraftsFragment>().single()
        drafts.childFragmentManager.findFragmentByTag("EditorAlertDialogFragment")!!.requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        waitUntil("the row removed") { activity.rows.count() == 1 }
        assertFalse(first.dir.exists())
        assertTrue(activity.row(saved).isShown)

        // Opening a draft from the screen drops the current draft when it holds no session.
        screen.openDraft(saved)
        // openDraft posts DraftReady as a one-shot event. getContentIfNotHandled reads it and
        // marks it handled.
        assertEquals(DraftsViewModel.Effect.DraftReady(saved), screen.events.value!!.getContentIfNotHandled())
        assertTrue(manager.current.value.isSameDraft(saved))
        // Only the saved draft remains listed, and the empty draft's directory is gone.
        assertEquals(listOf(saved.creationTimestampMs), manager.drafts.value.map { it.creationTimestampMs })
        assertFalse(empty.dir.exists())

        // Removing the only draft, which is current, leaves a fresh one in its place.
        nextMillisecond()
        screen.removeDraft(saved)
        // The replacement differs from the removed draft, is current, and has a 0 ms duration.
        val fresh = manager.drafts.value.single()
        assertFalse(fresh.isSameDraft(saved))
        assertEquals(fresh, manager.current.value)
        assertEquals(0L, fresh.durationMs)
        assertFalse(saved.dir.exists())
    }

    @Test
    fun openedCopyPointsAtItsOwnFilesAndDraftsSurviveARestart() {
        val creation = koin.get<VideoCreationViewModel>()
        val manager = koin.get<DraftManager>()
        // The recording sits in the current draft's output folder, so its path relative to that
        // draft's directory can be checked after opening.
        val recording = File(manager.getStorage().getOutputFile(), "1.mp4").apply { writeBytes(ByteArray(8)) }
        val saved = saveSession(creation, manager, clip(0, 1000, recording))
        nextMillisecond()
        openFromTheDraftsScreen(saved)
        val opened = manager.current.value
        val source = (koin.get<EditorSession>().primaryStorage!!.videoRecords.single() as VideoRecordRange).sourceUri
        // The opened copy's clip uses the same relative path under its own directory, e.g.
        // saved/x/1.mp4 becomes opened/x/1.mp4.
        assertEquals(File(opened.dir, recording.relativeTo(saved.dir).path), File(source.path!!))

        // stopKoin followed by start() relaunches the graph, so the drafts must be read back from
        // disk.
        stopKoin()
        start()
        val restarted = koin.get<DraftManager>()
        // Drafts are compared with parent cleared on both sides, so only their other fields must
        // match after the reload.
        assertEquals(manager.drafts.value.map { it.copy(parent = null) }, restarted.drafts.value.map { it.copy(parent = null) })
        assertTrue(restarted.current.value.isSameDraft(opened))
        // The reloaded current draft still records the saved draft as its parent.
        assertTrue(restarted.current.value.parent!!.isSameDraft(saved))

        // An unreadable drafts file starts over with one fresh draft.
        stopKoin()
        // Writes "{" over sessions/sessions.json so it can no longer be parsed.
        File(RuntimeEnvironment.getApplication().filesDir, "sessions/sessions.json").writeText("{")
        start()
        val fresh = koin.get<DraftManager>().drafts.value.single()
        // The fresh draft matches none of the drafts from before the restart.
        assertFalse(manager.drafts.value.any { it.isSameDraft(fresh) })
    }
}
