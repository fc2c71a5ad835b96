/*
 * Drives the video editor under Robolectric against a captions server on this machine, using a
 * seven-second clip built by espeak-ng and ffmpeg at test time. Each test opens the editor through
 * openEditor, which writes the clip into the shared EditorSession, records the editor as the entry
 * point and launches VideoCreationActivity with the server's upload and transcribe URLs. Work
 * posted to the main thread runs only when ShadowLooper.idleMainLooper is called, so each click
 * that opens a fragment is followed by it. Transcription and saving finish later, so waitUntil
 * polls for their results. The session file read by savedCaptions is where the expected captions
 * are checked.
 */
package app.captions

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.audio.browser.touch
import app.audio.browser.waitUntil
import app.tools.fenneNorEditor
import app.config.grantTestLicence
import app.config.packNativeLibraries
import app.di2.ArEffectsStarter
import app.dialogs.BottomSheetPickerDialog
import app.dialogs.CaptionsBottomSheet
import app.dialogs.CaptionsDeleteDialog
import app.editor.text.TextEditorFragment2
import app.effects.media.RecordingType
import app.fennenor.FenneNorEditorViewModel
import app.json.EditorSession
import app.json.SessionJsonSerializer
import app.model.CaptionsState
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.answerAlert
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView
import editor.EditorFragment
import editor.EditorViewModel
import app.editor3.EditorHistory
import org.koin.androidx.viewmodel.ext.android.getViewModel
import files.requiredPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import replacement.captions.CaptionsServer
import java.io.File
import java.nio.file.Files

/**
 * Captions in the editor, against stubs/replacement/captions on a free local port: the panel opens
 * from the editor's captions button, Start uploads the clip's audio, the replacement transcribes the
 * speech, the lines show with their times, one is edited, the style changes, Done hands them to the
 * editor (its board and the session); a caption cleared in the text editor is deleted, and the
 * panel's delete-all takes the rest off the board and out of the session.
 */
@RunWith(RobolectricTestRunner::class)
class CaptionsTest {

    private val application get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own folder, which holds
     * speech.wav, clip.mp4 and the server's uploads and is deleted in stop.
     */
    private val folder = Files.createTempDirectory("captions").toFile()
    /**
     * Port 0 lets the server take any free port; the URLs built in openEditor and in the NotFound
     * test read it back from server.port.
     */
    private val server = CaptionsServer(0, File(folder, "uploads"))

    @Before
    fun start() {
        // The licence turns on closed captions, which the main test needs for the captions button
        // to be visible from the start.
        grantTestLicence("""{"client_id":"test","veSdk":{"supportClosedCaptions":true}}""")
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        packNativeLibraries()
        ArEffectsStarter().start(application)
    }

    @After
    fun stop() {
        // Stopping Koin after each test makes every GlobalContext.get() in the next test resolve
        // against a fresh container rather than this test's session and view models.
        stopKoin()
        server.stop()
        folder.deleteRecursively()
    }

    @Test
    fun spokenClipBecomesEditedStyledCaptionsInTheEditorAndALineIsDeleted() {
        // This is the same EditorSession instance that openEditor fills with the clip, and later
        // savedCaptions reads its file.
        val session = GlobalContext.get().get<EditorSession>()
        val activity = openEditor("hello world, this is a test of the captions panel in the video editor, spoken slowly")
        val editor = activity.supportFragmentManager.findFragmentByTag("EditorFragment") as EditorFragment
        val editorModel = activity.getViewModel<EditorViewModel>()

        // Captions licensed and AutoCut not: the captions button shows from the start.
        val captionsButton = editor.requireView().findViewById<View>(app.timeline.R.id.editorCaptionsBtn)
        assertEquals(View.VISIBLE, captionsButton.visibility)
        captionsButton.performClick()
        // The click only posts the fragment transaction, so findFragmentByTag would return null if
        // the looper were not idled first.
        ShadowLooper.idleMainLooper()
        val sheet = activity.fenneNorEditor().childFragmentManager.findFragmentByTag("CaptionsBottomSheet") as CaptionsBottomSheet
        val viewModel = ViewModelProvider(activity)[FenneNorEditorViewModel::class.java]
        val panel = sheet.requireView()
        assertEquals(CaptionsState.Start, viewModel.captionsState.value)
        // Above the panel the video shows: the sheet's container paints no (white) background over it.
        assertNull(sheet.requireDialog().findViewById<View>(app.timeline.R.id.design_bottom_sheet).background)

        panel.findViewById<View>(app.timeline.R.id.captionsEditList).performClick()
        waitUntil("the transcript", 120_000) { viewModel.captionsState.value == CaptionsState.Editing }
        val preview = panel.findViewById<RecyclerView>(app.timeline.R.id.captionsPreviewList)
        // At least two lines are needed so that the zipWithNext ordering check below compares at
        // least one pair.
        waitUntil("the lines", 120_000) { preview.adapter!!.itemCount > 1 }
        val lines = (preview.adapter as CaptionSegmentAdapter).currentList.map { it.data }
        // Each line must have a positive length and start no earlier than the previous one ends,
        // so [0,1200] followed by [1200,2500] passes and [0,1300] followed by [1200,2500] fails.
        assertTrue(lines.all { it.endTime > it.startTime } && lines.zipWithNext().all { (a, b) -> a.endTime <= b.startTime })
        // pocketsphinx hears espeak's voice poorly: the words are its own, their times within the clip.
        assertTrue(lines.all { it.text.isNotBlank() && it.endTime <= 7000 })

        panel.findViewById<View>(app.timeline.R.id.captionsPlayerAdd).performClick()
        // One board effect per transcript line, so the count must reach lines.size exactly.
        waitUntil("the captions on the board", 120_000) { viewModel.effects.size == lines.size }

        panel.findViewById<View>(app.timeline.R.id.captionsSwitchButton).performClick()
        ShadowLooper.idleMainLooper()
        val picker = activity.supportFragmentManager.findFragmentByTag("CaptionsEditingBottomSheet") as BottomSheetPickerDialog
        val rows = picker.requireView().findViewById<RecyclerView>(app.timeline.R.id.captionsList)
        // Without a measure and layout the RecyclerView binds no rows, so
        // findViewHolderForAdapterPosition(0) would return null and the !! would throw.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(app.timeline.R.id.captionsSegment).setText("edited line")
        picker.requireView().findViewById<View>(app.timeline.R.id.confirmButton).performClick()
        waitUntil("the edited line", 120_000) { viewModel.effects.any { (it as? FenneNor.TextEffect)?.textParams?.text == "edited line" } }

        // The captions are drawn unfilled, as the style control starts: its first tap fills them.
        val filled = { viewModel.effects.filterIsInstance<FenneNor.TextEffect>().map { it.textParams.isTextFillBackground }.distinct() }
        // distinct reduces the flags to one entry when every caption agrees, so a mix of filled
        // and unfilled captions gives [false, true] and fails the check.
        assertEquals(listOf(false), filled())
        // Selecting all first makes the fill apply to every caption, which the wait for
        // listOf(true) depends on.
        panel.findViewById<View>(app.timeline.R.id.captionsEditSelectAll).performClick()
        sheet.requireView().findViewById<com.fenriro.android.sdk.ve.timeline.captions.CaptionsStyleActionView>(app.timeline.R.id.captionsStyle)
            .binding.editorTextFillBtn.performClick()
        waitUntil("the filled captions", 120_000) { filled() == listOf(true) }
        panel.findViewById<View>(app.timeline.R.id.doneButton).performClick()
        // The first Done leaves the panel in Editing, and only the second click below hands the
        // captions to the editor.
        assertEquals(CaptionsState.Editing, viewModel.captionsState.value)
        ShadowLooper.idleMainLooper()

        // Done: the editor takes the captions (its board's effects, the player's history) and keeps them in the session.
        panel.findViewById<View>(app.timeline.R.id.doneButton).performClick()
        // Both conditions are needed: the session file must hold every line, and the
        // FenneNorEditorFragment must be gone, meaning the panel has closed.
        waitUntil("the saved captions", 120_000) { savedCaptions(session).size == lines.size && activity.supportFragmentManager.findFragmentByTag("FenneNorEditorFragment") == null }
        val saved = savedCaptions(session)
        // Row 0 of the picker was edited, and it is the caption that starts earliest on the
        // timeline.
        assertEquals("edited line", saved.minBy { it.startOnTimelineMs }.textParams.text)
        // A saved caption's end is its start plus its duration, so a caption at 1200 ms lasting
        // 1300 ms must match a line running from 1200 to 2500.
        assertEquals(lines.map { it.startTime to it.endTime }, saved.sortedBy { it.startOnTimelineMs }.map { it.startOnTimelineMs to it.startOnTimelineMs + it.effectDurationMs })
        assertTrue(saved.all { it.textParams.isTextFillBackground })
        // Filled as the text editor fills: the box in the picked colour (white), the text in its contrast.
        assertEquals(setOf(app.colors.R.color.white to app.colors.R.color.black), saved.map { it.textParams.backgroundColorRes to it.textParams.foregroundColorRes }.toSet())
        val shown = editorModel.objectEffects.value!!.filterIsInstance<FenneNor.TextEffect>()
        // The captions are compared as sets of uuids, so their order on the board and in the
        // session does not matter.
        assertEquals(saved.map { it.uuid }.toSet(), shown.map { it.uuid }.toSet())
        assertTrue(shown.all { GlobalContext.get().get<EditorHistory>().findEffect(it.uuid.uuid) != null })
        // Made in the language the panel shows by default, never picked, they mark Captions.
        waitUntil("the captions mark") { editor.requireView().findViewById<View>(app.timeline.R.id.editorCaptionsBtn).isActivated }

        // A caption whose text is cleared in the text editor asks whether to delete it or all captions.
        val first = shown.minBy { it.startOnTimelineMs }
        // Selecting the effect through the board callback opens the text editor, and single()
        // below fails unless it is the only child fragment.
        editor.requireView().findViewById<EditorOverlayView>(app.timeline.R.id.editorOverlayView).boardCallback!!.onEffectSelected(first)
        ShadowLooper.idleMainLooper()
        val text = activity.fenneNorEditor().childFragmentManager.fragments.single() as TextEditorFragment2
        text.requireView().findViewById<EditText>(app.timeline.R.id.editorTextInputText).setText("")
        text.requireView().findViewById<View>(app.timeline.R.id.editorTextDoneBtn).performClick()
        ShadowLooper.idleMainLooper()
        val delete = activity.fenneNorEditor().childFragmentManager.findFragmentByTag("CaptionsDeleteDialog") as CaptionsDeleteDialog
        delete.requireView().findViewById<View>(app.timeline.R.id.confirmButton).performClick()
        waitUntil("the panel to close", 120_000) { activity.supportFragmentManager.findFragmentByTag("FenneNorEditorFragment") == null }
        // Only the cleared caption is removed: the remaining effects must equal every shown uuid
        // except first's.
        assertEquals(shown.map { it.uuid }.toSet() - first.uuid, editorModel.objectEffects.value!!.filterIsInstance<FenneNor.TextEffect>().map { it.uuid }.toSet())

        // The panel's delete-all, confirmed, takes every caption off the editor's board and out of the session;
        // the captions button, touched on the screen shown now, opens the panel again after a return.
        editor.requireView().findViewById<View>(app.timeline.R.id.editorCaptionsBtn).apply {
            // A DOWN then UP event at (1,1) goes through the view's touch handling rather than
            // performClick.
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
        }
        ShadowLooper.idleMainLooper()
        val again = activity.fenneNorEditor().childFragmentManager.findFragmentByTag("CaptionsBottomSheet") as CaptionsBottomSheet
        again.requireView().findViewById<View>(app.timeline.R.id.captionsEditRemove).performClick()
        ShadowLooper.idleMainLooper()
        // The confirmation alert is a child of the reopened sheet, not of the activity, so it is
        // looked up in again.childFragmentManager.
        again.childFragmentManager.findFragmentByTag("EditorAlertDialogFragment")!!.requireView().findViewById<View>(app.timeline.R.id.alertPositiveButton).performClick()
        waitUntil("no captions", 120_000) { savedCaptions(session).isEmpty() }
        // The captions must be gone from the board as well as from the session file checked just
        // above.
        assertTrue(editorModel.objectEffects.value!!.none { it is FenneNor.TextEffect })

        // With the captions gone, a plain text marks Text and not Captions.
        waitUntil("the panel to close") { activity.supportFragmentManager.findFragmentByTag("FenneNorEditorFragment") == null }
        editor.requireView().findViewById<View>(app.timeline.R.id.editorTextBtn).touch()
        ShadowLooper.idleMainLooper()
        (activity.fenneNorEditor().childFragmentManager.fragments.single() as TextEditorFragment2).requireView().apply {
            findViewById<EditText>(app.timeline.R.id.editorTextInputText).setText("plain")
            findViewById<View>(app.timeline.R.id.editorTextDoneBtn).touch()
        }
        waitUntil("the text mark") { editor.view?.findViewById<View>(app.timeline.R.id.editorTextBtn)?.isActivated == true }
        assertFalse(editor.requireView().findViewById<View>(app.timeline.R.id.editorCaptionsBtn).isActivated)
    }

    /** The editor, started as the host starts it, on a clip that speaks [words]; the last session's restore answered yes. */
    private fun openEditor(words: String): VideoCreationActivity {
        val clip = spokenClip(words)
        val session = GlobalContext.get().get<EditorSession>()
        // The 7000 ms range matches the clip's d=7 length in spokenClip, and the main test's check
        // that every line ends by 7000 ms relies on it.
        session.applyTracks(listOf(VideoRecordRange(durationMs = 7000, speed = 1f, sourceUri = Uri.fromFile(clip), type = RecordingType.GALLERY, pipApplied = false, containsAudio = true)), emptyList())
        // Writing EDITOR as the entry point lets the activity open on the editor with this
        // session.
        SessionJsonSerializer.writeEntryPoint(session.file, EditorScreen.EDITOR.toString())
        val intent = Intent(application, VideoCreationActivity::class.java)
            .putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.EDITOR)
            .putExtra("ARG_API_KEY", "key")
            .putExtra("ARG_CAPTIONS_UPLOAD_URL", "http://localhost:${server.port}/upload")
            .putExtra("ARG_CAPTIONS_TRANSCRIBE_URL", "http://localhost:${server.port}/transcribe")
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        // This answers yes to the restore alert, so the session written above is the one the
        // editor loads.
        activity.answerAlert(yes = true)
        return activity
    }

    /** The editor on a spoken clip, and its captions panel opened by a touch. */
    private fun openCaptionsPanel(): Pair<View, FenneNorEditorViewModel> {
        // The sentence is shorter than the main test's, so fewer lines can come back, and callers
        // wait only for at least one line.
        val activity = openEditor("hello world, this is a test of the captions panel")
        val editor = activity.supportFragmentManager.findFragmentByTag("EditorFragment") as EditorFragment
        editor.requireView().findViewById<View>(app.timeline.R.id.editorCaptionsBtn).touch()
        ShadowLooper.idleMainLooper()
        val panel = (activity.fenneNorEditor().childFragmentManager.findFragmentByTag("CaptionsBottomSheet") as CaptionsBottomSheet).requireView()
        return panel to ViewModelProvider(activity)[FenneNorEditorViewModel::class.java]
    }

    @Test
    fun addTouchedTwiceBeforeTheCaptionsShowPutsThemOnTheVideoOnce() {
        val (panel, viewModel) = openCaptionsPanel()
        panel.findViewById<View>(app.timeline.R.id.captionsEditList).touch()
        val preview = panel.findViewById<RecyclerView>(app.timeline.R.id.captionsPreviewList)
        waitUntil("the lines", 120_000) { viewModel.captionsState.value == CaptionsState.Editing && preview.adapter!!.itemCount > 0 }
        val lines = preview.adapter!!.itemCount

        // The second touch comes before the captions are on the board: they are put there once.
        panel.findViewById<View>(app.timeline.R.id.captionsPlayerAdd).apply { touch(); touch() }
        // The wait uses >= so that a doubled add would not keep it from ending.
        waitUntil("the captions on the board", 120_000) { viewModel.effects.size >= lines }
        // The looper is idled ten times with 50 ms sleeps, about half a second, so a second add
        // from the double touch has time to reach the board before the exact count is checked.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertEquals(lines, viewModel.effects.size)
    }

    @Test
    fun withTheServiceUnreachableThePanelGoesBackToItsStart() {
        val (panel, viewModel) = openCaptionsPanel()
        // The server stops before Start is touched, so the upload cannot reach it and the panel
        // must leave Start and then return to it within 60 s.
        server.stop()
        panel.findViewById<View>(app.timeline.R.id.captionsEditList).touch()
        waitUntil("the wait") { viewModel.captionsState.value != CaptionsState.Start }
        waitUntil("the start panel again", 60_000) { viewModel.captionsState.value == CaptionsState.Start }
        assertTrue(panel.findViewById<View>(app.timeline.R.id.captionsEditList).isShown)
    }

    private fun savedCaptions(session: EditorSession) =
        SessionJsonSerializer.readEffects(session.file).filterIsInstance<SerializableFenneNorParams.Text>()

    @Test
    fun unknownTranscriptionIsNotFoundSoTheAudioIsUploadedAgain() {
        // The Bundle passes the service the same upload and transcribe URLs openEditor puts in the
        // intent, so the processor below talks to this test's server.
        GlobalContext.get().get<app.captions3.CaptionsService>().onResult(
            android.os.Bundle().apply {
                putString("ARG_CAPTIONS_UPLOAD_URL", "http://localhost:${server.port}/upload")
                putString("ARG_CAPTIONS_TRANSCRIBE_URL", "http://localhost:${server.port}/transcribe")
            }
        )
        val processor = GlobalContext.get().get<app.captions3.CaptionsProcessor2>()
        // transcribe suspends, so runBlocking waits for its result, and an id the server never
        // issued must come back as NotFound.
        assertEquals(app.captions3.CaptionsProcessor2.TranscribeResult.NotFound, kotlinx.coroutines.runBlocking { processor.transcribe("unknown") })
    }

    @Test
    fun progressTheAnimationSentBeforeItStoppedLeavesTheLinesShown() {
        val viewModel = GlobalContext.get().get<FenneNorEditorViewModel>()
        val progress = GlobalContext.get().get<app.captions3.CaptionsProcessor>().progress
        // The test sets the state directly to Waiting rather than going through the panel; from
        // there, progress value 10 must show as Progress(10).
        viewModel.setCaptionsState(CaptionsState.Waiting)
        progress.value = 10
        ShadowLooper.idleMainLooper()
        assertEquals(CaptionsState.Progress(10), viewModel.captionsState.value)
        viewModel.setCaptionsState(CaptionsState.Editing)
        // Once the state is Editing, a later progress value leaves it Editing and does not turn it
        // back into Progress.
        progress.value = 11
        ShadowLooper.idleMainLooper()
        assertEquals(CaptionsState.Editing, viewModel.captionsState.value)
    }

    /** A blue clip with the sentence spoken by espeak-ng as its AAC audio. */
    private fun spokenClip(sentence: String): File {
        val wav = File(folder, "speech.wav")
        val clip = File(folder, "clip.mp4")
        // -s 130 sets the speaking speed in words per minute, and -w writes the speech to the WAV
        // file instead of playing it.
        run("espeak-ng", "-s", "130", "-w", wav.path, sentence)
        // A 7-second blue 320x240 source is muxed with the WAV, and -shortest ends the clip at the
        // shorter of the two inputs.
        run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=320x240:d=7", "-i", wav.path,
            "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", clip.path)
        return clip
    }

    private fun run(vararg command: String) =
        assertEquals(0, ProcessBuilder(*command).redirectErrorStream(true).start().apply { inputStream.readBytes() }.waitFor())
}
