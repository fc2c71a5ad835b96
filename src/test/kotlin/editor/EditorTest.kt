/*
 * Tests the editor by opening VideoCreationActivity on EDITOR from a session written before each
 * test and accepting the restore alert. Each test then works the overlay through clicks and direct
 * calls on its callbacks. Results are read from three places: EditorHistory in Koin, the session
 * file through SessionJsonSerializer, and the export parameters in PlayerHolder. restart() stops
 * Koin and reopens, so a restore sees only what was saved. idle() both advances the looper and
 * sleeps, since the screen starts io work. screen() names what is showing as short text the tests
 * compare.
 */
package editor

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.CheckableArEffect
import app.ui.EffectsAdapter as ColourAdapter
import app.config.grantTestLicence
import app.config.SurfaceWithFrame
import app.config.TestMediaStore
import app.config.isGif
import app.config.startBehindTestLicence
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.findFragment
import org.robolectric.annotation.Config
import app.draft2.DraftManager
import app.editor3.EditorHistory
import app.editor4.EffectsAdapter
import app.effects.media.RecordingType
import app.json.EditorSession
import app.json.EditorSessionHelper
import app.json.PlayerHolder
import app.json.SessionJsonSerializer
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.answerAlert
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView
import effect.timeline.TimedEffect
import files.requiredPermissions
import org.junit.After
import android.os.Handler
import android.os.Message
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.util.ReflectionHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import app.alert.AlertDialogFragment
import app.editor3.ConfirmationDialogType
import app.export3.ExportErrorType
import app.export3.ExportParams2
import app.export3.ExportResult
import app.export3.ExportStopReason
import android.os.Looper
import android.util.Size
import android.widget.ProgressBar
import app.video.VideoRangeList
import com.fenriro.sdk.core.AspectRatio
import effect.timeline.EffectStacks
import app.audio.browser.touch
import app.audio.browser.waitUntil
import app.alvevo.repository.ArEffectsRepository
import org.koin.core.qualifier.named
import app.alvevo.repository.ArEffectsRepositoryImpl
import effects.EffectRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.shadows.ShadowLooper
import resources.R
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The editor reached as the program reaches it from a saved session (EXTRA_SCREEN=EDITOR), driven
 * through its overlay's buttons and the effect tiles' listener.
 */
@RunWith(RobolectricTestRunner::class)
class EditorTest {

    /**
     * Replaced by restart(), so tests always read through the current koin.
     */
    private lateinit var koin: Koin
    private lateinit var activity: VideoCreationActivity
    private val application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Koin starts first, because saveSession writes through the EditorSession it holds.
        koin = startBehindTestLicence()
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        saveSession()
    }

    /** The session an editor left open: one clip, the editor its screen. */
    private fun saveSession() {
        // 16 bytes only give the clip a non-empty file; the session's 4000 ms duration is what the
        // tests measure against.
        val file = File(application.filesDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        val clip = VideoRecordRange(
            durationMs = 4000, speed = 1f, sourceUri = Uri.fromFile(file),
            type = RecordingType.CAMERA, pipApplied = false, containsAudio = true,
        )
        (koin.get<EditorSession>() as EditorSessionHelper).apply {
            // The entry point is written so the EDITOR start offers to reopen on the editor.
            applyTracks(listOf(clip), emptyList())
            writeEntryPoint(EditorScreen.EDITOR)
        }
    }

    @After
    fun stop() = stopKoin()

    /** Lets the main looper and the io threads the screen starts run. */
    private fun idle() = repeat(10) {
        // Ten rounds give a second of looper time and about 200 ms of real time for io threads to
        // post back.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }

    private fun openEditor(): EditorOverlayView {
        val intent = Intent(application, VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.EDITOR)
        activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        // Yes restores the saved session. single() then requires exactly one EditorFragment to
        // exist.
        activity.answerAlert(yes = true)
        idle()
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<EditorFragment>().single()
        return editor.requireView().findViewById(R.id.editorOverlayView)
    }

    private fun restart(): EditorOverlayView {
        // Stopping Koin drops the in-memory state, so the reopened editor rebuilds everything from
        // the files.
        stopKoin()
        koin = startBehindTestLicence()
        return openEditor()
    }

    private fun click(overlay: EditorOverlayView, id: Int) {
        // A second of looper time passes first, so each click clears the click guard's interval.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        overlay.findViewById<View>(id).performClick()
        idle()
    }

    /** Holds the first tile of the open panel from [fromMs] while playback reaches [toMs]. */
    private fun applyOver(overlay: EditorOverlayView, fromMs: Int, toMs: Int) {
        // The hold begins with onRemoved at fromMs and ends with onDownloaded at toMs, giving a
        // range from fromMs to toMs, such as 0 to 1500.
        overlay.callback!!.onTimelineSeek(fromMs)
        val adapter = overlay.findViewById<RecyclerView>(R.id.editorVisualEffectsRecyclerView).adapter as EffectsAdapter
        val tile = adapter.currentList.first()
        adapter.actionCallback!!.onRemoved(tile)
        idle()
        overlay.callback!!.onTimelineSeek(toMs)
        idle()
        adapter.actionCallback!!.onDownloaded(tile)
        idle()
    }

    /**
     * Turns effects into start and end pairs for comparison.
     */
    private fun List<TimedEffect<*>>.ranges() = map { it.startTotal to it.endTotal }

    private fun confirm(overlay: EditorOverlayView) {
        // onDone confirms the open panel's changes; the tests find them in the session file after
        // it.
        overlay.findViewById<PlaybackControllerView>(R.id.editorPlaybackControllerView).callback!!.onDone()
        idle()
    }

    /**
     * Reads the visual effects back from the saved session file, not from memory.
     */
    private fun savedEffects() = SessionJsonSerializer.readEditorEffects(koin.get<EditorSession>().file).visualEffects

    private fun undoShown(overlay: EditorOverlayView) = overlay.findViewById<View>(R.id.editorEffectUndoBtn).isVisible

    /**
     * Two ranges of the panel's effect, the last undone, the rest confirmed, saved and restored: its
     * panel shows it on the strip with Undo, the [other] panel shows none of it.
     */
    private fun applyUndoSaveRestore(button: Int, other: Int, type: Int, effects: (EditorHistory) -> List<TimedEffect<*>>) {
        // Two holds, 0 to 1500 and 2000 to 3000, then Undo drops the second. Done saves one effect
        // lasting 1500 ms (1500 minus 0), and the restore must bring back 0 to 1500.
        val overlay = openEditor()
        assertTrue(overlay.findViewById<View>(button).isVisible)
        click(overlay, button)
        applyOver(overlay, 0, 1500)
        applyOver(overlay, 2000, 3000)
        assertEquals(listOf(0 to 1500, 2000 to 3000), effects(koin.get()).ranges())
        assertEquals(2, overlay.videoEffectsHistory.size)

        click(overlay, R.id.editorEffectUndoBtn)
        assertEquals(listOf(0 to 1500), effects(koin.get()).ranges())
        assertEquals(1, overlay.videoEffectsHistory.size)

        confirm(overlay)
        // type is the caller's code for the panel: 1, 3 or 4 in the tests below.
        assertEquals(listOf(type to 1500L), savedEffects().map { it.type to it.effectDurationMs })

        val restored = restart()
        assertEquals(listOf(0 to 1500), effects(koin.get()).ranges())
        click(restored, button)
        // After the restore, the button's panel shows its one entry with Undo.
        assertEquals(1 to true, restored.videoEffectsHistory.size to undoShown(restored))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        click(restored, other)
        // The other panel starts with no history, so Undo is hidden.
        assertEquals(0 to false, restored.videoEffectsHistory.size to undoShown(restored))
    }

    @Test
    fun visualEffectIsAppliedOverARangeUndoneSavedAndRestored() =
        applyUndoSaveRestore(R.id.editorVisualEffectsBtn, R.id.editorTimeEffectsBtn, 1) { it.visualEffects }

    @Test
    fun speedEffectIsAppliedOverARangeUndoneSavedAndRestored() =
        applyUndoSaveRestore(R.id.editorTimeEffectsBtn, R.id.editorVisualEffectsBtn, 3) { it.speedEffects }

    @Test
    fun maskIsAppliedOverARangeUndoneSavedAndRestored() {
        // The mask test needs this directory before the editor opens; eachToolButtonOpensItsScreen
        // makes the same one.
        File(application.filesDir, "bnb-resources/effects/TestMask").mkdirs()
        applyUndoSaveRestore(R.id.editorMaskEffectsBtn, R.id.editorVisualEffectsBtn, 4) { it.maskEffects }
    }

    @Test
    fun eachToolsDoneMarksItsButton() {
        val overlay = openEditor()
        for (button in listOf(R.id.editorTimeEffectsBtn, R.id.editorVisualEffectsBtn)) {
            click(overlay, button)
            applyOver(overlay, 0, 1000)
            confirm(overlay)
            // A confirmed tool leaves its button activated, checked for each of the two buttons in
            // turn.
            assertTrue(overlay.findViewById<View>(button).isActivated)
        }
    }

    @Test
    fun resetInAPanelTakesBackItsUnconfirmedPressesAndClears() {
        val overlay = openEditor()
        // First 0 to 1000 is confirmed; then Clear and a 2000 to 3000 hold stay unconfirmed until
        // Reset.
        click(overlay, R.id.editorVisualEffectsBtn)
        applyOver(overlay, 0, 1000)
        confirm(overlay)
        click(overlay, R.id.editorVisualEffectsBtn)
        click(overlay, R.id.editorEffectClearBtn)
        applyOver(overlay, 2000, 3000)
        click(overlay, R.id.editorEffectResetBtn)
        // The reset question is a dialog child of the EditorFragment, the only one there.
        overlay.findFragment<EditorFragment>().childFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
            .requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        idle()
        assertEquals("panel 100", screen())
        // Only the confirmed range survives the reset.
        assertEquals(listOf(0 to 1000), koin.get<EditorHistory>().visualEffects.ranges())
        // Nothing unconfirmed is written by the next Done either.
        click(overlay, R.id.editorTimeEffectsBtn)
        confirm(overlay)
        // Done in the speed panel writes only the confirmed visual effect: type 1, lasting 1000
        // ms.
        assertEquals(listOf(1 to 1000L), savedEffects().map { it.type to it.effectDurationMs })
    }

    @Test
    fun backAfterOnlyAMuteAsksAndItsSaveKeepsTheMute() {
        // A mute is the only change, so back asks whether to update the draft.
        click(openEditor(), R.id.editorMuteBtn)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // latestPopupWindow is the last PopupWindow Robolectric saw shown, the one back opened.
        shadowOf(application).latestPopupWindow.contentView.findViewById<View>(R.id.editorUpdateDraftButton).performClick()
        idle()
        // The saved volume is 0, so the mute was kept.
        assertEquals(0f, SessionJsonSerializer.readEditorEffects(koin.get<EditorSession>().file).videoVolume)
    }

    @Test
    fun aRestoredSessionsVolumeReachesThePreviewsPlayer() {
        // Volume 0 is written before opening, so only the restore can bring it to the player.
        SessionJsonSerializer.writeVolume(koin.get<EditorSession>().file, 0f)
        openEditor()
        // The last volume sent is what the player ends with.
        assertEquals(0f, playerVolumes().last())
    }

    /**
     * The volumes the preview's player was sent, in order: without GL its render thread stops before
     * its loop, so the messages stay queued (PlayerHandler's MSG_SET_VOLUME).
     */
    private fun playerVolumes(): List<Float> {
        // The player's Handler is read by reflection. Its queue's mMessages is walked along each
        // message's next field.
        val handler = ReflectionHelpers.getField<Handler>(activity.getViewModel<EditorViewModel>().player, "handler")
        return generateSequence(ReflectionHelpers.getField<Message?>(handler.looper.queue, "mMessages")) { ReflectionHelpers.getField(it, "next") }
            .filter { it.what == 15 }.map { it.obj as Float }.toList()
    }

    /** A cover taken on the cover screen (EditorToolsTest takes one): the editor holds it for the export's preview. */
    private fun takeCover() {
        // PlayerHolder is seeded with parameters holding a cover Uri and a 720 by 1280 size. Next
        // replaces them with the editor's own, which the test then reads.
        koin.get<PlayerHolder>().player = ExportParams2(Uri.fromFile(File(application.filesDir, "cover.png")), VideoRangeList(emptyList()),
            EffectStacks(), emptyList(), 1f, Size(720, 1280), AspectRatio(9.0 / 16.0), null)
    }

    /**
     * Returns the alert only once its view exists, so callers can click it at once.
     */
    private fun interrupted() = (activity.supportFragmentManager.findFragmentByTag("EditorAlertDialogFragment") as? AlertDialogFragment)?.takeIf { it.view != null }

    @Test
    fun exportActionHandsTheEditorsStateToTheExport() {
        val overlay = openEditor()
        takeCover()
        click(overlay, R.id.editorVisualEffectsBtn)
        applyOver(overlay, 500, 1000)
        // The export the host starts from here is the export flow's job: the parameters are looked at
        // as it receives them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Next is clicked after a second passes, so the click guard lets it through.
        overlay.findViewById<View>(R.id.editorNextButton).performClick()
        val params = koin.get<PlayerHolder>().player!!
        // The 500 to 1000 range came from the editor, not from takeCover's empty stacks, which
        // shows Next replaced the parameters.
        assertEquals(listOf(500 to 1000), params.effects.visualStack.ranges())
        // The whole 4000 ms clip is exported.
        assertEquals(listOf(0L to 4000L), params.videoRangeList.data.map { it.playFromMs to it.playToMs })
        assertTrue(params.size.width > 0 && params.targetPreset != null && params.startCallback != null)
        // Past the cover, the render cannot run here (no EGL): the export fails and the activity offers it again.
        waitUntil("the export's failure") { interrupted() != null }
        val failed = interrupted()!!
        // The failed export leaves Error in exportState and the activity Idle.
        assertEquals(ExportResult.Error(ExportErrorType.EXPORT_RESULT_ERROR), activity.viewModel.exportState.value)
        assertEquals(activity.getString(ConfirmationDialogType.EXPORT_INTERRUPTED.messageResId),
            failed.requireView().findViewById<TextView>(com.fenriro.sdk.ve.R.id.alertTitleText).text.toString())
        assertEquals(VideoCreationActivity.ViewState.Idle, activity.viewState)
        // Its retry starts the export again, which fails the same way and is offered again.
        // Its progress shows on the activity (the loading sheet over the blurred screen) until it ends.
        val states = mutableListOf<ExportResult>()
        val shown = mutableListOf<Pair<VideoCreationActivity.ViewState, Boolean>>()
        val blur = activity.findViewById<View>(app.draft.R.id.videoCreationBlurView)
        // LiveData gives a new observer the current value first, so states[0] is the earlier
        // Error; the checks below drop it.
        activity.viewModel.exportState.observeForever { states += it; if (it is ExportResult.Progress) shown += activity.viewState to blur.isVisible }
        failed.requireView().findViewById<View>(com.fenriro.sdk.ve.R.id.alertPositiveButton).performClick()
        waitUntil("the retried export's failure") { interrupted().let { it != null && it !== failed } }
        // The retry first cancels, then reports progress with an empty Uri.
        assertEquals(listOf(ExportResult.ExportCancelled, ExportResult.Progress(android.net.Uri.EMPTY)), states.drop(1).take(2))
        assertTrue(states.last() is ExportResult.Error)
        // The first progress is shown as ExportVideo(0) with the blur visible.
        assertEquals(VideoCreationActivity.ViewState.ExportVideo(0) to true, shown.first())
        assertEquals(VideoCreationActivity.ViewState.Idle to false, activity.viewState to blur.isVisible)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("EditorLoadingScreen") == null)
        // Given up, the editor is back as before Next: its back and tools show.
        assertTrue(!overlay.isEditorState())
        interrupted()!!.requireView().findViewById<View>(com.fenriro.sdk.ve.R.id.alertNegativeButton).performClick()
        idle()
        // Declining the retry puts the editor state back.
        assertTrue(overlay.isEditorState())
    }

    @Test
    fun theExportShowsItsSheetWhoseCancelStopsItAndBringsTheEditorBack() {
        val overlay = openEditor()
        takeCover()
        // The export's steps run on the io threads: the sheet's cancel is pressed as the sheet
        // shows, before they come back.
        var sheet: View? = null
        // The observer acts once, on the first Progress; the sheet guard stops any later call.
        activity.viewModel.exportState.observeForever {
            if (it !is ExportResult.Progress || sheet != null) return@observeForever
            // Pending transactions and the looper are run inside the observer so the loading
            // sheet's view exists before cancel.
            activity.supportFragmentManager.executePendingTransactions()
            shadowOf(Looper.getMainLooper()).idle()
            sheet = activity.supportFragmentManager.findFragmentByTag("EditorLoadingScreen")!!.requireView().apply {
                assertEquals(activity.getString(R.string.exportTitle), findViewById<TextView>(R.id.title).text.toString())
                assertTrue(findViewById<View>(R.id.loadingScreenCancelButton).isVisible)
                // The progress bar must be determinate.
                assertTrue(!findViewById<ProgressBar>(R.id.loadingScreenProgressView).isIndeterminate)
                findViewById<View>(R.id.loadingScreenCancelButton).performClick()
            }
        }
        click(overlay, R.id.editorNextButton)
        // Cancel must end in Stopped with CANCELLED_BY_USER, not in an error.
        waitUntil("the stopped export") { activity.viewModel.exportState.value == ExportResult.Stopped(ExportStopReason.CANCELLED_BY_USER) }
        idle()
        // A non-null sheet proves cancel was pressed. Neither the sheet nor an interruption alert
        // may remain.
        assertTrue(sheet != null && activity.supportFragmentManager.findFragmentByTag("EditorLoadingScreen") == null && interrupted() == null)
        assertEquals(VideoCreationActivity.ViewState.Idle, activity.viewState)
        assertTrue(overlay.isEditorState())
    }

    @Test
    fun withoutTheExportApiInTheLicenceTheExportEndsInItsError() {
        // Granted after the start in @Before and before the editor opens, this licence carries
        // only a playback API.
        grantTestLicence("""{"client_id":"test","veApi":{"playbackApi":{"isEnabled":true}}}""")
        val overlay = openEditor()
        takeCover()
        click(overlay, R.id.editorNextButton)
        // The watermark such a licence needs cannot be had here: the export fails, the user is told.
        waitUntil("the export's failure") { interrupted() != null }
        assertEquals(ExportResult.Error(ExportErrorType.EXPORT_RESULT_ERROR), activity.viewModel.exportState.value)
    }

    @Test
    fun backOrCloseWithoutChangesLeavesTheFlowTheEditorBegan() {
        // overlay() is called inside the lambda because activity is replaced in each round.
        val leave = listOf({ activity.onBackPressedDispatcher.onBackPressed() }, { click(overlay(), R.id.editorBackView) })
        for (way in leave) {
            // Each round starts from a fresh Koin and a freshly written session, so the two ways
            // to leave are tested alike.
            stopKoin()
            koin = startBehindTestLicence()
            saveSession()
            openEditor()
            way()
            idle()
            assertTrue(activity.supportFragmentManager.fragments.none { it is EditorFragment })
            // The flow began on the editor, so leaving it unchanged finishes the activity.
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun backWithChangesSavesThemAsADraftFromThePopup() {
        TestMediaStore.makeVideo(application.filesDir, "clip", 4)
        val overlay = openEditor()
        click(overlay, R.id.editorVisualEffectsBtn)
        applyOver(overlay, 0, 1000)
        confirm(overlay)
        // The draft count before back; the update must add exactly one.
        val drafts = koin.get<DraftManager>().drafts.value.size
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        shadowOf(application).latestPopupWindow.contentView.findViewById<View>(R.id.editorUpdateDraftButton).performClick()
        idle()
        assertEquals(drafts + 1, koin.get<DraftManager>().drafts.value.size)
        assertEquals(listOf(1 to 1000L), savedEffects().map { it.type to it.effectDurationMs })
        // The saved draft's cover is a GIF of its first video, written by ffmpeg in the background.
        val cover = File(koin.get<DraftManager>().drafts.value.last().preview.uri.path!!)
        waitUntil("the draft's GIF cover", 30_000) { cover.isGif() }
    }

    /**
     * Collects the texts of every TextView under a view, depth first.
     */
    private fun View.texts(): List<CharSequence> = when (this) {
        is TextView -> listOf(text)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun aColourMissingFromTheCatalogueIsReportedNotFound() {
        val overlay = openEditor()
        click(overlay, R.id.editorLutsEffectsBtn)
        val colours = overlay.findViewById<RecyclerView>(R.id.editorColorEffectsRecyclerView).adapter as ColourAdapter
        // "Gone" with typeId 1000 is an entry the catalogue does not hold.
        colours.clickListener!!.onEffectSelected(CheckableArEffect(ArEffect(name = "Gone", typeId = 1000), false, false))
        idle()
        // The message is looked for anywhere in the window's views.
        assertTrue(activity.window.decorView.texts().contains(activity.getString(R.string.exception_msg_mask_is_not_found)))
    }

    @Test
    fun colourIsPutOverTheVideoTakenOffSavedAndRestored() {
        val overlay = openEditor()
        click(overlay, R.id.editorLutsEffectsBtn)
        val colours = colourList(overlay)
        // Entries with an empty uri are skipped; the "none" entry has an empty name.
        val colour = colours.currentList.first { it.effect.uri.isNotEmpty() }
        // The colour shows on the visual stack as one layer of type 0.
        val layers = { koin.get<EditorHistory>().stacks.visualStack.map { it.drawable.type } }
        // Each tap is on the entry as the screen shows it: a tap puts the colour on, the next takes it off.
        val tap = { name: String -> colours.clickListener!!.onEffectSelected(colours.currentList.single { it.effect.name == name }); idle() }
        tap(colour.effect.name)
        assertEquals(listOf(0), layers())
        tap(colour.effect.name)
        assertEquals(emptyList<Int>(), layers())
        // With the colour off, the empty-named "none" entry is the checked one.
        assertEquals("", colours.currentList.single { it.isChecked }.effect.name)
        // The "none" entry takes it off too.
        tap(colour.effect.name)
        tap("")
        assertEquals(emptyList<Int>(), layers())

        tap(colour.effect.name)
        confirm(overlay)
        // The colour is saved under its name as the title.
        assertEquals(colour.effect.name, SessionJsonSerializer.readEditorEffects(koin.get<EditorSession>().file).color?.title)

        // The restore reads the colour's file while the catalogue loads unpack it again: it is never lost.
        val restored = restart()
        // The colour is restored after the editor opens, so the test waits for the layer.
        waitUntil("the restored colour over the video") { layers() == listOf(0) }
        val restoredColours = restored.findViewById<RecyclerView>(R.id.editorColorEffectsRecyclerView).adapter as ColourAdapter
        waitUntil("the restored colour checked") { restoredColours.currentList.singleOrNull { it.isChecked }?.effect?.name == colour.effect.name }
    }

    /** The colour panel's list, once the catalogue has filled it. */
    private fun colourList(overlay: EditorOverlayView): ColourAdapter =
        (overlay.findViewById<RecyclerView>(R.id.editorColorEffectsRecyclerView).adapter as ColourAdapter).also { colours ->
            waitUntil("the colour catalogue") { colours.currentList.any { it.effect.uri.isNotEmpty() } }
        }

    @Test
    fun theColourPanelOpenedBeforeItsListClosesOnBackAndKeepsTheRestoredColour() {
        val overlay = openEditor()
        // touch() goes through touch events rather than performClick.
        overlay.findViewById<View>(R.id.editorLutsEffectsBtn).touch()
        val colour = colourList(overlay).currentList.indexOfFirst { it.effect.uri.isNotEmpty() }
        idle()
        // The colour is picked by its position in the adapter.
        overlay.findViewById<RecyclerView>(R.id.editorColorEffectsRecyclerView).findViewHolderForAdapterPosition(colour)!!.itemView.touch()
        idle()
        // A touch outside the panel confirms the colour.
        overlay.touch()
        idle()
        // Reopened, the panel opens while the catalogue's loads wait on its lock: its list arrives after.
        stopKoin()
        koin = startBehindTestLicence()
        // Holding the monitor of the repository's localDataSource keeps catalogue loads that lock
        // it waiting. So the panel must open with 0 items.
        val catalogue = ReflectionHelpers.getField<Any>(koin.get<ArEffectsRepository>(named("backendArEffectsRepository")), "localDataSource")
        val restored = synchronized(catalogue) {
            openEditor().apply {
                findViewById<View>(R.id.editorLutsEffectsBtn).touch()
                idle()
                assertEquals("panel 101" to 0, screen() to findViewById<RecyclerView>(R.id.editorColorEffectsRecyclerView).adapter!!.itemCount)
            }
        }
        // Once the lock is released, the catalogue fills the list.
        colourList(restored)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("panel 100", screen())
        // Back keeps the restored colour layer and its activated button.
        assertEquals(listOf(0), koin.get<EditorHistory>().stacks.visualStack.map { it.drawable.type })
        assertTrue(restored.findViewById<View>(R.id.editorLutsEffectsBtn).isActivated)
    }

    @Test
    fun aColourIsNeverReadHalfWrittenWhileCatalogueLoadsRun() {
        val lut = File(application.filesDir, "bnb-resources/luts/Plain.png")
        // Getting the repository starts the unpacking the next line waits for.
        val repository = koin.get<ArEffectsRepositoryImpl>()
        waitUntil("the colour unpacked") { lut.isFile }
        // Loads as the editor's and the camera's panels start them, each read as a restore reads the colour.
        val loads = CoroutineScope(Dispatchers.IO).launch { repeat(3) { launch { repeat(30) { repository.loadEffects() } } } }
        var unread = 0
        // Every failed read of the lut while loads run counts as a read of a half-written file.
        while (loads.isActive) if (runCatching { EffectRegistry.createVideoFrameEffect(lut.path, Size(100, 100)) }.isFailure) unread++
        assertEquals(0, unread)
    }

    @Test
    fun resetInTheColourPanelPutsBackItsColourAndOtherPanelsDoNotAsk() {
        val overlay = openEditor()
        click(overlay, R.id.editorLutsEffectsBtn)
        val colours = colourList(overlay)
        val colour = colours.currentList.first { it.effect.uri.isNotEmpty() }.effect.name
        val tap = { name: String -> colours.clickListener!!.onEffectSelected(colours.currentList.single { it.effect.name == name }); idle() }
        // The colour is put on and confirmed before other panels are opened.
        tap(colour)
        confirm(overlay)
        // With the colour on, back in another panel where nothing was pressed closes it at once.
        click(overlay, R.id.editorVisualEffectsBtn)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("panel 100", screen())
        // Taken off in the colour panel, back -> Reset puts it back on.
        click(overlay, R.id.editorLutsEffectsBtn)
        // Choosing "none" is an unconfirmed change, so back asks before closing.
        tap("")
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        overlay.findFragment<EditorFragment>().childFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
            .requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        idle()
        // Reset puts the colour layer back, checks its entry, and keeps it in the saved session.
        assertEquals(listOf(0), koin.get<EditorHistory>().stacks.visualStack.map { it.drawable.type })
        assertEquals(colour, colours.currentList.single { it.isChecked }.effect.name)
        assertEquals(colour, SessionJsonSerializer.readEditorEffects(koin.get<EditorSession>().file).color?.title)
    }

    /** The screen showing: a panel of the editor's overlay, or the fragment over it and its sheet. */
    private fun screen(): String {
        // The activity's last fragment is taken as the one on top.
        val top = activity.supportFragmentManager.fragments.last()
        val overlay = (top as? EditorFragment)?.requireView()?.findViewById<EditorOverlayView>(R.id.editorOverlayView)
        // For example "panel 100", or "GalleryFragment2/GalleryFragment" for a fragment and its
        // child; distinct stops a repeated class name being listed twice.
        return overlay?.let { "panel ${it.viewState}" } ?: (listOf(top) + top.childFragmentManager.fragments).map { it.javaClass.simpleName }.distinct().joinToString("/")
    }

    /**
     * Looked up again on each call, since the overlay changes when the activity is reopened.
     */
    private fun overlay() = activity.supportFragmentManager.fragments.filterIsInstance<EditorFragment>().single()
        .requireView().findViewById<EditorOverlayView>(R.id.editorOverlayView)

    /** Text, stickers, interactions and blur: EditorToolsTest goes through their buttons. */
    @Test
    @Config(shadows = [SurfaceWithFrame::class])
    fun eachToolButtonOpensItsScreen() {
        File(application.filesDir, "bnb-resources/effects/TestMask").mkdirs()
        // This licence turns on AutoCut and captions, whose buttons the map below expects.
        grantTestLicence("""{"client_id":"test","veSdk":{"ppEffects":[101,201],"supportAutoCut":true,"supportClosedCaptions":true}}""")
        // The colour catalogue is awaited first, so the colour panel opens with its list.
        colourList(openEditor())
        val screens = mapOf(
            "editorLutsEffectsBtn" to "panel 101", "editorVisualEffectsBtn" to "panel 102",
            "editorTimeEffectsBtn" to "panel 103", "editorMaskEffectsBtn" to "panel 108",
            "editorAutoCutBtn" to "panel 109", "editorMusicBtn" to "MusicEditorFragment",
            "editorCaptionsBtn" to "FenneNorEditorFragment/CaptionsBottomSheet", "editorCoverBtn" to "ExtendedCoverImageFragment",
            "editorGalleryBtn" to "GalleryFragment2/GalleryFragment", "editorAspectsBtn" to "VideoTrimmerFragment",
        )
        // Buttons are found by resource name; after each one the overlay must be back at "panel
        // 100", with the button's name as the failure message.
        val opened = screens.mapValues { (button, _) ->
            click(overlay(), activity.resources.getIdentifier(button, "id", activity.packageName))
            screen().also {
                // A panel closes by the editor's back; a screen's own way back is its job (the
                // cover screen's waits for a frame the renderer's stand-in never draws).
                if (it.startsWith("panel")) activity.onBackPressedDispatcher.onBackPressed() else activity.supportFragmentManager.popBackStackImmediate()
                idle()
                assertEquals(button, "panel 100", screen())
            }
        }
        // Comparing the whole maps shows every mismatch at once.
        assertEquals(screens, opened)

        click(overlay(), R.id.editorMuteBtn)
        // Mute toggles the history's volume between 0 and 1.
        assertEquals(0f, koin.get<EditorHistory>().videoVolume)
        click(overlay(), R.id.editorMuteBtn)
        assertEquals(1f, koin.get<EditorHistory>().videoVolume)

        // Trim (the drafts' way back to the clips) asks first.
        click(overlay(), R.id.editorTrimBtn)
        // Trim asks first; yes opens the trimmer.
        overlay().findFragment<EditorFragment>().childFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
            .requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        idle()
        assertEquals("VideoTrimmerFragment", screen())
    }
}
