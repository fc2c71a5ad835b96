/*
 * Drives the video trimmer under Robolectric. Each test puts clips into the editor session, starts
 * VideoCreationActivity on the TRIMMER screen and waits for VideoTrimmerFragment. It then acts
 * through the timeline's action callback, the tool buttons under it and raw touch events.
 * Assertions read the view model's ranges after each step, with the main looper idled in between
 * so posted work has run. The Koin container is started before each test and stopped after it.
 * LandscapeFrames replaces the retriever's frame grab for the rotation test.
 */
package app.picker.ui

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.audio.browser.touch
import app.audio.browser.waitUntil
import app.config.SurfaceWithFrame
import app.draft2.SessionHolder
import app.draft2.TrackData
import app.config.startBehindTestLicence
import app.editor3.EditTool
import app.editor3.EditorHistory
import app.editor3.EditorArgs
import app.effects.media.GalleryMode
import app.gallery.ui.GalleryPagerArgs
import app.effects.media.RecordingType
import app.json.EditorSession
import app.json.SessionJsonSerializer
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.answerAlert
import com.fenriro.sdk.veui.ui.widget.TrimmerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import files.requiredPermissions
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowLooper
import resources.ids.R
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The trimmer as the start restores it from a saved session (TRIMMER). The clips are files the
 * engine cannot read yet (its native media library lands later), so nothing plays and no frame is
 * drawn; the screen's jobs act on the clips' ranges.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceWithFrame::class])
class TrimmerScreenTest {

    private lateinit var koin: Koin
    private lateinit var trimmer: VideoTrimmerFragment
    /**
     * This is a getter, so each read asks ViewModelProvider on the fragment, which hands back the
     * same instance while the fragment lives. It can only be read after openTrimmer has set
     * trimmer.
     */
    private val viewModel get() = ViewModelProvider(trimmer)[VideoTrimmerViewModel::class.java]
    /**
     * Read through the view model each time, so an assertion sees the ranges as they are after the
     * latest action.
     */
    private val ranges get() = viewModel.videoRangesOf

    @Before
    fun start() {
        koin = startBehindTestLicence()
    }

    @After
    fun stop() = stopKoin()

    /**
     * Each clip gets a real 16-byte file in the app's files directory, so its source URI names an
     * existing file. A pip clip also gets an additional audio URI; the others get Uri.EMPTY.
     */
    private fun clip(name: String, durationMs: Long, pip: Boolean = false, type: RecordingType = RecordingType.CAMERA) = VideoRecordRange(
        durationMs = durationMs, speed = 1f,
        sourceUri = Uri.fromFile(File(RuntimeEnvironment.getApplication().filesDir, "$name.mp4").apply { writeBytes(ByteArray(16)) }),
        type = type, pipApplied = pip, containsAudio = true,
        additionalAudioSourceUri = if (pip) Uri.parse("file:///pip.mp4") else Uri.EMPTY,
    )

    /** A saved session holds [clips]; the start restores it into the trimmer. */
    private fun openTrimmer(vararg clips: VideoRecordRange) {
        val application = RuntimeEnvironment.getApplication()
        // The camera and required permissions are granted before the activity starts; the
        // add-video test later withdraws the required ones to see the request.
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        // The clips are stored in the session before the start, so the activity restores them as a
        // saved session.
        koin.get<EditorSession>().applyRanges(clips.toList())
        val intent = Intent(application, VideoCreationActivity::class.java)
            .putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.TRIMMER)
        // setup() takes the activity through create, start and resume before the alert it shows is
        // answered yes.
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        activity.answerAlert(yes = true)
        // The fragment appears only after posted work has run, so the test polls for it with a
        // view before casting.
        waitUntil("the trimmer") { activity.supportFragmentManager.findFragmentByTag("VideoTrimmerFragment")?.view != null }
        trimmer = activity.supportFragmentManager.findFragmentByTag("VideoTrimmerFragment") as VideoTrimmerFragment
        // One more idle lets the fragment's first layout and queued tasks finish before a test
        // acts.
        idle()
    }

    /**
     * Runs the main looper's tasks due within the next second; every UI step in these tests is
     * followed by it.
     */
    private fun idle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    private fun <T : View> view(id: Int): T = trimmer.requireView().findViewById(id)

    /**
     * Tests call the timeline's action callback directly in place of touches on the timeline; the
     * !! fails at once if no callback is set.
     */
    private val timeline get() = view<TimelineContainerView>(R.id.trimmerTimelineView).actionCallback!!

    /** Taps the part of a list item that [id] names (its listener's view). */
    private fun RecyclerView.clickItem(position: Int, id: Int) {
        // The item is scrolled to and laid out first, because findViewHolderForAdapterPosition
        // gives null for an item that is not attached.
        scrollToPosition(position)
        idle()
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).touch()
        idle()
    }

    /** Taps a clip on the timeline, then the tool's button below it. */
    private fun apply(tool: EditTool, clip: Int = 0) {
        // The clip is selected first, and the tool buttons are then looked up among the bound
        // items of the buttons list.
        timeline.onRangeClick(ranges[clip])
        idle()
        // Each button view carries its EditTool as its tag. Exactly one must match, or the test
        // fails naming the tool and how many buttons were bound.
        val buttons = view<RecyclerView>(R.id.trimmerTimelineActionButtonsRecyclerView)
        (0 until buttons.adapter!!.itemCount).map { buttons.findViewHolderForAdapterPosition(it)!!.itemView }
            .singleOrNull { it.tag == tool }?.performClick() ?: fail("No $tool among ${buttons.adapter!!.itemCount} buttons")
        idle()
    }

    /** Drags a handle of the single trimmer from one time of the clip to another, as a finger would. */
    private fun TrimmerView.drag(fromMs: Long, toMs: Long, durationMs: Long, startHandle: Boolean) {
        // The offset is 16 dp rounded to pixels and halved, negative for the start handle. At
        // density 2 that is 32 / 2 = 16 px, so the start handle is touched 16 px left of the
        // time's x and the end handle 16 px right of it.
        val half = (16 * resources.displayMetrics.density).roundToInt() / 2f * if (startHandle) -1 else 1
        // Times map linearly across the image area: 2000 ms of a 10000 ms clip lands a fifth of
        // the way from its start.
        fun x(ms: Long) = getImageAreaStart() + getImageAreaWidth() * ms.toFloat() / durationMs + half
        // Down is sent at the first time, and move and up at the second, all with event time 0 and
        // straight to the view, so each call is one whole drag.
        listOf(MotionEvent.ACTION_DOWN to fromMs, MotionEvent.ACTION_MOVE to toMs, MotionEvent.ACTION_UP to toMs).forEach { (action, ms) ->
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(ms), height / 2f, 0))
        }
        idle()
    }

    @Test
    fun thumbsOfTheTimelineAndTheTrimmerComeFromTheThumbCollector() {
        openTrimmer(clip("a", 4_000), clip("b", 6_000))
        // The cast exposes replayCache, which the test polls instead of collecting the flow.
        val byRange = viewModel.thumbsByRangeFlow as SharedFlow
        waitUntil("the timeline's thumbs") { byRange.replayCache.isNotEmpty() }
        // first() waits for the first emitted result of the thumbs request.
        val meta = runBlocking { viewModel.thumbsResultsLive.first() }!!.peekContent()
        // The request holds one item per clip, in timeline order, with ids equal to the ranges'
        // mediaIds.
        assertEquals(ranges.map { it.mediaId }, meta.items.map { it.id })
        // The last map sent to the timeline is keyed by exactly those ids.
        assertEquals(meta.items.map { it.id }.toSet(), byRange.replayCache.last().keys)
        // The single trimmer asks for thumbs across the whole of the clip being trimmed.
        apply(EditTool.TRIM, clip = 1)
        // Trimming clip 1 makes the trimmer's own thumbs flow emit.
        waitUntil("the trimmer's thumbs") { (viewModel.timelineThumbsFlow as SharedFlow).replayCache.isNotEmpty() }
    }

    @Test
    fun trimKeepsThePartBetweenTheHandles() {
        openTrimmer(clip("a", 10_000), clip("b", 10_000))
        apply(EditTool.TRIM)
        val single = view<TrimmerView>(R.id.singleTrimmerView)
        assertTrue(single.isShown)
        // The start handle goes from 0 to 2 s and the end handle from 10 s back to 8 s. Results
        // are compared within 100 ms, since touch positions round to pixels.
        single.drag(0, 2_000, 10_000, startHandle = true)
        single.drag(10_000, 8_000, 10_000, startHandle = false)
        assertEquals(2_000.0, ranges[0].playFromMs.toDouble(), 100.0)
        assertEquals(8_000.0, ranges[0].playToMs.toDouble(), 100.0)
        // A cut under a second is not applied.
        single.drag(ranges[0].playFromMs, ranges[0].playToMs - 100, 10_000, startHandle = true)
        // The start was dragged to 100 ms before the end, which would leave a piece under a
        // second. So the end stays near 8000 ms and the play length stays at least 1000 ms.
        assertEquals(8_000.0, ranges[0].playToMs.toDouble(), 100.0)
        assertTrue(ranges[0].playLengthMs >= 1_000)
    }

    @Test
    @Config(shadows = [SurfaceWithFrame::class, LandscapeFrames::class])
    fun rotatedClipShowsTurnedThumbsOnTheTimeline() {
        openTrimmer(clip("a", 4_000), clip("b", 4_000))
        apply(EditTool.ROTATE, clip = 1)
        val byRange = viewModel.thumbsByRangeFlow as SharedFlow
        // Gives the thumbs of one clip from the latest emitted map, or an empty list when none
        // have arrived yet.
        val thumbs = { id: Any -> byRange.replayCache.lastOrNull()?.get(id).orEmpty() }
        // LandscapeFrames gives wide frames, so only the rotated clip 1 shows taller-than-wide
        // thumbs, while clip 0's stay wide.
        waitUntil("the turned clip's thumbs") { thumbs(ranges[1].mediaId).isNotEmpty() && thumbs(ranges[1].mediaId).all { it.height > it.width } }
        assertTrue(thumbs(ranges[0].mediaId).isNotEmpty() && thumbs(ranges[0].mediaId).all { it.width > it.height })
        // The single trimmer turns its frames itself: they come unturned.
        apply(EditTool.TRIM, clip = 1)
        val trimmerThumbs = viewModel.timelineThumbsFlow as SharedFlow
        waitUntil("the trimmer's thumbs") { trimmerThumbs.replayCache.lastOrNull().orEmpty().isNotEmpty() }
        // The single trimmer's frames for the rotated clip are still wider than tall.
        assertTrue(trimmerThumbs.replayCache.last().all { it.width > it.height })
    }

    @Test
    fun splitCutsTheClipAtThePlayhead() {
        openTrimmer(clip("a", 4_000), clip("b", 4_000))
        timeline.onRangeClick(ranges[0])
        // The playhead is put at 1500 ms of the selected clip as a user touch, so the split lands
        // there.
        timeline.onPositionSeeked(1_500, userTouch = true, isBusy = false)
        apply(EditTool.SPLIT)
        // Clip a of 4000 ms becomes 0–1500 and 1500–4000, and clip b follows untouched at 0–4000.
        assertEquals(listOf(0L to 1_500L, 1_500L to 4_000L, 0L to 4_000L), ranges.map { it.playFromMs to it.playToMs })
        // The two halves get different mediaIds.
        assertNotEquals(ranges[0].mediaId, ranges[1].mediaId)
    }

    @Test
    fun deleteRemovesTheClipButNotTheLast() {
        openTrimmer(clip("a", 4_000), clip("b", 5_000))
        apply(EditTool.DELETE, clip = 0)
        // Deleting clip a leaves only b's 5000 ms.
        assertEquals(listOf(5_000L), ranges.map { it.durationMs })
        apply(EditTool.DELETE, clip = 0)
        // Deleting the one remaining clip is refused, so a single range is left.
        assertEquals(1, ranges.size)
    }

    @Test
    fun editsBeyondTheLimitsAreRefused() {
        // Five minutes (the editor config's most) leave no room for another clip.
        openTrimmer(clip("a", 150_000), clip("b", 150_000))
        // Two 150000 ms clips add up to 300000 ms, five minutes, so asking to add a clip opens no
        // gallery.
        timeline.onAddVideoClicked()
        idle()
        assertNull(trimmer.requireActivity().supportFragmentManager.findFragmentByTag("GalleryContainer"))
        // At the very start of a clip a split would leave a piece under a second.
        apply(EditTool.SPLIT)
        // The playhead is still at 0, the very start of clip 0, so the split is refused and two
        // ranges remain.
        assertEquals(2, ranges.size)
    }

    @Test
    fun rotateTurnsTheSelectedClip() {
        openTrimmer(clip("a", 4_000), clip("b", 4_000))
        apply(EditTool.ROTATE, clip = 1)
        // Only the selected clip, index 1, moves from the first rotation value to the next.
        assertEquals(listOf(0, 1), ranges.map { it.rotation.ordinal })
    }

    @Test
    fun aspectButtonOffersTheAspectsAndTheChosenOneGoesToTheSession() {
        // A fresh session has no aspect: the trimmer opens on the default one.
        openTrimmer(clip("a", 4_000))
        // The aspect button opens the list of aspects, and its second entry is tapped below.
        view<View>(R.id.trimAspectBtn).touch()
        idle()
        val aspects = view<RecyclerView>(R.id.trimmerAspectsRecyclerView)
        assertTrue(aspects.isShown && aspects.adapter!!.itemCount > 1)
        aspects.clickItem(1, R.id.aspectSettingsParent)
        // The first value of aspectsLive is the current list: exactly index 1 is checked, and its
        // data is what the session now holds.
        val chosen = viewModel.aspectsLive.let { runBlocking { it.first() } }
        assertEquals(listOf(1), chosen.indices.filter { chosen[it].checked })
        assertEquals(chosen[1].data, koin.get<EditorSession>().getAspectSettings())
    }

    @Test
    fun liftedClipIsDraggedIntoANewPlace() {
        openTrimmer(clip("a", 4_000), clip("b", 5_000))
        // Ending a drag of clip 2 on the timeline switches to the reorder list of thumbs.
        timeline.onRangeDragEnd(ranges[1])
        idle()
        val thumbs = view<RecyclerView>(R.id.trimmerThumbsRecyclerView)
        assertTrue(thumbs.isShown)
        try {
            // If the wait times out, the catch fails with the list's item count, child widths,
            // layout state, range count and mode.
            waitUntil("both clips' thumbs") { thumbs.findViewHolderForAdapterPosition(1) != null }
        } catch (e: AssertionError) {
            fail("items=${thumbs.adapter!!.itemCount} children=${(0 until thumbs.childCount).map { thumbs.getChildAt(it).width }} width=${thumbs.width} " +
                "shown=${thumbs.isShown} layoutRequested=${thumbs.isLayoutRequested} ranges=${ranges.size} mode=${runBlocking { viewModel.modeLive.first() }}")
        }
        // The list's drag helper hands the move to its callback, as a finger dragging clip 2 over clip 1 makes it.
        val helper = thumbs.getItemDecorationAt(0) as ItemTouchHelper
        // ItemTouchHelper attaches itself as the list's first item decoration, which is how it is
        // found here. Its callback sits in the private field mCallback and is read by reflection.
        val dragged = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Moving holder 1 onto holder 0 swaps the clips, so the durations read 5000 then 4000.
        dragged.onMove(thumbs, thumbs.findViewHolderForAdapterPosition(1)!!, thumbs.findViewHolderForAdapterPosition(0)!!)
        idle()
        assertEquals(listOf(5_000L, 4_000L), ranges.map { it.durationMs })
        // Done leaves the reorder list, and the timeline is shown again.
        view<View>(R.id.trimmerActionDoneButton).performClick()
        idle()
        assertTrue(view<View>(R.id.trimmerTimelineView).isShown)
    }

    @Test
    fun transitionChosenBetweenTwoClipsStaysThere() {
        openTrimmer(clip("a", 4_000), clip("b", 4_000), clip("c", 400))
        val offered = view<RecyclerView>(R.id.trimmerTransitionsRecyclerView)
        // Three clips give two junctions, and the second one, before the 400 ms clip, reports
        // isValid false.
        assertEquals(listOf(true, false), viewModel.transitionRangesOf.map { it.isValid })
        // Tapping the first junction opens the offered transitions, and item 2 of them is chosen.
        timeline.onTransitionClick(viewModel.transitionRangesOf[0])
        idle()
        assertTrue(offered.isShown && offered.adapter!!.itemCount > 2)
        offered.clickItem(2, R.id.transitionParent)
        val chosen = runBlocking { viewModel.transitionsLive.first() }[2]
        assertTrue(chosen.checked)
        // The other junction's type is kept as the default for the checks below.
        val default = viewModel.transitionRangesOf[1].type
        assertEquals(listOf(chosen.data, default), viewModel.transitionRangesOf.map { it.type })
        assertTrue(viewModel.hasChanges())
        // Deleting or splitting another clip keeps the chosen transition at its junction.
        view<View>(R.id.trimmerActionDoneButton).performClick()
        // Clip c is deleted and clip a is split at 1500. That gives a1 0–1500, a2 1500–4000 and b,
        // so the new junction a1–a2 gets the default and the chosen transition stays on a2–b.
        apply(EditTool.DELETE, clip = 2)
        timeline.onRangeClick(ranges[0])
        timeline.onPositionSeeked(1_500, userTouch = true, isBusy = false)
        apply(EditTool.SPLIT)
        assertEquals(listOf(default, chosen.data), viewModel.transitionRangesOf.map { it.type })
        // Done: the editor's history, where the export takes its effects from, holds each junction's transition across its cut.
        view<View>(R.id.trimmerActionDoneButton).performClick()
        // The Done above is tapped a second time to hand the result to the editor, whose history
        // is read here.
        val history = koin.get<EditorHistory>().stacks
        // Two transition effects are expected in autocutStack.
        waitUntil("the editor's transitions") { history.autocutStack.size == 2 }
        // The junctions sit at 1500 and 4000 ms of the timeline, and each effect starts 250 ms
        // before its junction: 1500 − 250 = 1250 and 4000 − 250 = 3750.
        assertEquals(listOf(default.clazz to 1_250, chosen.data.clazz to 3_750), history.autocutStack.map { it.drawable.javaClass to it.startTotal })
    }

    @Test
    fun doneOnAVideoTooShortSaysTheDurationLimits() {
        openTrimmer(clip("a", 1_000))
        view<View>(R.id.trimmerActionDoneButton).performClick()
        idle()
        val message = trimmer.requireView().rootView.findViewById<TextView>(R.id.snackbar_text)
        // One 1000 ms clip is refused, and the snackbar text is the duration message formatted
        // with 1 and 300.
        assertEquals(trimmer.getString(R.string.durationOutOfRangeMessage, 1L, 300L), message.text.toString())
    }

    @Test
    fun addVideoOpensTheGalleryToAddToTheTrimmer() {
        openTrimmer(clip("a", 4_000))
        // Without the gallery's permission the host asks for it; the grant goes back to the trimmer's picker.
        val activity = trimmer.requireActivity()
        // The required permissions are withdrawn just before the add tap, so the host asks for
        // them instead of opening the gallery.
        shadowOf(activity.application).denyPermissions(*requiredPermissions())
        timeline.onAddVideoClicked()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("GalleryContainer"))
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*requiredPermissions())
        // The all-zero IntArray reads as PERMISSION_GRANTED for every requested permission,
        // matching the shadow grant just made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        idle()
        val gallery = trimmer.requireActivity().supportFragmentManager.findFragmentByTag("GalleryContainer")!!
        // The gallery opened after the grant carries ADD_TO_TRIMMER in the GalleryPagerArgs under
        // EXTRA_ARGUMENTS.
        assertEquals(GalleryMode.ADD_TO_TRIMMER, gallery.requireArguments().getParcelable<GalleryPagerArgs>("EXTRA_ARGUMENTS")!!.mode)
    }

    @Test
    fun pipVolumeOpensAtTheSessionsVolumesAndSavesTheAddedSourcesVolume() {
        openTrimmer(clip("a", 4_000, pip = true))
        apply(EditTool.ADJUST_VOLUME)
        val sheet = trimmer.childFragmentManager.findFragmentByTag("AdvancedAudioVolume")!!.requireView()
        // Both seek bars open at 100.
        assertEquals(100, sheet.findViewById<SeekBar>(R.id.originalSeekBar).progress)
        assertEquals(100, sheet.findViewById<SeekBar>(R.id.additionalSeekBar).progress)
        // Progress 40 is saved as volume 0.4 for the added source, with the video volume at 1. It
        // lands both in the session's effects file and on the range.
        sheet.findViewById<SeekBar>(R.id.additionalSeekBar).progress = 40
        sheet.findViewById<View>(R.id.volumeDoneButton).performClick()
        idle()
        val saved = SessionJsonSerializer.readEditorEffects(koin.get<EditorSession>().file)
        assertEquals(1f to 0.4f, saved.videoVolume to saved.additionalSourceVolume)
        assertEquals(0.4f, ranges[0].additionalAudioSourceVolume)
    }

    @Test
    fun resetPutsTheClipsBackAfterConfirming() {
        openTrimmer(clip("a", 4_000), clip("b", 4_000))
        val model = viewModel
        apply(EditTool.ROTATE, clip = 0)
        apply(EditTool.DELETE, clip = 1)
        // Back with unsaved edits shows the confirmation dialog, and its positive button resets
        // the clips.
        trimmer.requireActivity().onBackPressedDispatcher.onBackPressed()
        idle()
        val dialog = trimmer.childFragmentManager.findFragmentByTag("EditorAlertDialogFragment")!!
        dialog.requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        idle()
        // Both clips are back at the first rotation value and 4000 ms, and hasChanges is false
        // again.
        assertEquals(listOf(0 to 4_000L, 0 to 4_000L), model.videoRangesOf.map { it.rotation.ordinal to it.durationMs })
        assertFalse(model.hasChanges())
    }

    @Test
    fun commitWritesTheTrimmedClipsForTheEditorAndTellsTheHost() {
        openTrimmer(clip("a", 4_000), clip("b", 4_000))
        apply(EditTool.TRIM, clip = 1)
        // The second clip's start handle is dragged from 0 to 1000 ms.
        view<TrimmerView>(R.id.singleTrimmerView).drag(0, 1_000, 4_000, startHandle = true)
        // The first Done closes the trim tool, and the second Done below commits.
        view<View>(R.id.trimmerActionDoneButton).performClick()
        idle()
        // The commit runs at once on the main thread and hands its result to the host, the
        // trimmer's ActionCallback, which opens the editor on the trimmed clips.
        view<View>(R.id.trimmerActionDoneButton).performClick()
        // Read before any idle: right after the second tap the session's media storage already
        // holds the same ranges as the view model.
        val written = koin.get<EditorSession>().mediaStorage!!.videoRecords.map { it.playFromMs to it.playToMs }
        assertEquals(ranges.map { it.playFromMs to it.playToMs }, written)
        // Clip 2 now starts near 1000 ms.
        assertEquals(1_000.0, written[1].first.toDouble(), 100.0)
        idle()
        // After idling, the host has put the editor into fragmentContainer, and its
        // EXTRA_EDITOR_ARGS hold the same ranges.
        val editor = trimmer.requireActivity().supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        assertEquals(written, editor.requireArguments().getParcelable<EditorArgs>("EXTRA_EDITOR_ARGS")!!.videoRanges.data.map { it.playFromMs to it.playToMs })
    }

    @Test
    fun cameraMusicGoesOnAfterAGalleryClipFromWhereTheEarlierTakeLeftIt() {
        // The takes were recorded to a 20 s track from 1 s on; a gallery clip stands between them.
        val application = RuntimeEnvironment.getApplication()
        // The track file holds 8 bytes. ShadowMediaExtractor reports for its URI one audio track
        // of 20,000,000 µs, which is 20 s.
        val music = Uri.fromFile(File(application.cacheDir, "track.m4a").apply { writeBytes(ByteArray(8)) })
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2).apply { setLong(MediaFormat.KEY_DURATION, 20_000_000) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(application, music, null), format, ByteArray(0))
        // The session holder plays that track from 1000 to 21000 ms.
        koin.get<SessionHolder>().session = TrackData(UUID.randomUUID(), "track", music, fromMs = 1_000, toMs = 21_000)
        openTrimmer(clip("a", 2_000), clip("b", 1_500, type = RecordingType.GALLERY), clip("c", 3_000))
        view<View>(R.id.trimmerActionDoneButton).touch()
        val file = koin.get<EditorSession>().file
        waitUntil("the music ranges") { SessionJsonSerializer.readEditorEffects(file).musicEffects.size == 2 }
        // The first music range starts at 1000 in the track. The second starts at 1000 + 2000 =
        // 3000, where the 2000 ms take a ended, and the gallery clip between them adds nothing.
        assertEquals(listOf(1_000L, 3_000L), SessionJsonSerializer.readEditorEffects(file).musicEffects.map { it.startOnSourceMs })
    }
}

/** The device's retriever reads every clip as a 4:3 landscape video: a frame fitting the size asked, at any time. */
@Implements(MediaMetadataRetriever::class)
class LandscapeFrames : ShadowMediaMetadataRetriever() {
    /**
     * The frame is the largest 4:3 box inside the size asked: for 300×300 that is min(300, 400) =
     * 300 wide and min(300, 225) = 225 high.
     */
    @Implementation
    override fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap =
        Bitmap.createBitmap(minOf(dstWidth, dstHeight * 4 / 3), minOf(dstHeight, dstWidth * 3 / 4), Bitmap.Config.ARGB_8888)
}
