/*
 * Drives the music editor end to end under Robolectric. The activity opens on a session with one
 * 8000 ms camera clip and one 4 s music track, and each test reaches the editor through the
 * editor's music button. Audio files are real WAVs written in the draft folder and registered with
 * the shadow media extractor so that their durations read back; a local music server and a
 * scripted microphone feed the browser and voice-over tests. Steps run in a fixed order: open the
 * editor, wait for the session's music to load, tap an action button, then act in the sheet it
 * opens. Outcomes are read from the view model, the session file, the editor history and the files
 * left in the draft folder.
 */
package music.editor

import android.Manifest
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelUuid
import android.view.MotionEvent
import android.view.View
import androidx.core.net.toFile
import androidx.core.view.isVisible
import app.editor3.EditorHistory
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerContainerView
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.audio.browser.MusicServer
import app.audio.browser.browserRow
import app.audio.browser.connectNetwork
import app.audio.browser.downloadedTrack
import app.audio.browser.touch
import app.audio.browser.waitUntil
import app.audio.browser.writeWav
import app.buttons.ButtonItem
import app.config.reportPlayerStarted
import app.config.startBehindTestLicence
import app.draft2.DraftManager
import app.effects.media.RecordingType
import app.json.EditorSession
import app.json.EditorSessionHelper
import app.json.SessionJsonSerializer
import app.timeline2.TimelineAction
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.core.effects.l
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.answerAlert
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import files.requiredPermissions
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import resources.R

/**
 * The music editor opened by the editor's music button, with the session's music:
 * a track added from the browser, the video volume set, the track trimmed; none past the limit.
 */
@RunWith(RobolectricTestRunner::class)
class MusicEditorTest {

    /**
     * A fresh folder for each test; the music server serves its "music" subfolder.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Set first in start; every later lookup of the draft manager, session and history goes
     * through it.
     */
    private lateinit var koin: Koin
    /**
     * The container's EditorSession, cast so the test can write clips, entry point and music
     * straight into its file.
     */
    private lateinit var session: EditorSessionHelper
    private lateinit var activity: VideoCreationActivity
    private lateinit var server: MusicServer
    private val application get() = RuntimeEnvironment.getApplication()

    /** An audio file of [seconds] in the draft's folder, as the platform's media extractor reads it. */
    private fun audio(name: String, seconds: Int): File {
        // Written into the current draft's directory, which is where later asserts expect source
        // files, takes and filtered copies.
        val file = writeWav(File(koin.get<DraftManager>().current.value.dir, "$name.wav"), seconds)
        // The duration the extractor reports, in microseconds as the key requires: for example, 3
        // s gives 3,000,000.
        val format = MediaFormat.createAudioFormat("audio/raw", 8_000, 1).apply { setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L) }
        // Registered under both the plain path and the file URI with the application context,
        // since a track is only found for a data source that matches how the file is opened.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, ByteArray(0))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(application, Uri.fromFile(file), null), format, ByteArray(0))
        return file
    }

    @Before
    fun start() {
        // Must come first: every koin.get in this class needs the container it starts.
        koin = startBehindTestLicence()
        // Camera, required, media-audio and record-audio permissions are granted up front, so no
        // permission prompt stands between the screens.
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions(), Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.RECORD_AUDIO)
        // Started before the activity is built; the generated-track test later connects the app to
        // its url.
        server = MusicServer(temp.newFolder("music")).start().apply { pointProgramHere() }
        val clip = File(application.filesDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        session = koin.get<EditorSession>() as EditorSessionHelper
        // One camera clip of 8000 ms at speed 1, the same length openMusicEditor later reports for
        // the player.
        session.applyTracks(listOf(VideoRecordRange(durationMs = 8000, speed = 1f, sourceUri = Uri.fromFile(clip),
            type = RecordingType.CAMERA, pipApplied = false, containsAudio = true)), emptyList())
        // The same screen that the intent below asks the activity for.
        session.writeEntryPoint(EditorScreen.EDITOR)
        // The session's music: one track under the start of the video.
        sessionMusic(1)
        // Humming (3 s) exists before the browser opens, so the local library can list it.
        audio("Humming", 3)
        val intent = Intent(application, VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.EDITOR)
        // setup() takes the activity through create, start and resume before the test touches it.
        activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        // The alert the activity shows on opening is answered yes.
        activity.answerAlert(yes = true)
        idle()
    }

    /** [count] copies of a 4 s track in the session, on the timelines in turn. */
    private fun sessionMusic(count: Int) {
        // Theme.wav is written on every call, so its extractor track is registered before the
        // session names it.
        val theme = Uri.fromFile(audio("Theme", 4))
        SessionJsonSerializer.writeMusicEffects(session.file, List(count) {
            // Each copy gets a fresh UUID so the copies stay distinct. Copy it is placed by it % 4
            // and 4000 × (it / 4): for count 10, copies 0–3 get timelines 0–3 at 0, copies 4–7 get
            // 0–3 at 4000, and copies 8–9 get 0–1 at 8000.
            SerializableMusicEffectParams(ParcelUuid(UUID.randomUUID()), theme, theme, null, 4000, 0, 4000L * (it / 4), 1f, it % 4,
                "Theme", 4000, MusicEffectType.TRACK, 4000, theme, null, l(0, 0))
        })
    }

    @After
    fun stop() {
        // Clears the microphone source set by the voice-over test, so it cannot feed the next
        // test.
        ShadowAudioRecord.clearSource()
        server.close()
        // Stopped so that the next test's start can build a fresh container.
        stopKoin()
    }

    /**
     * Gives about 1 s of main-looper time in 100 ms steps. Each step adds a real 20 ms sleep so
     * background threads can post their results back between steps.
     */
    private fun idle() = repeat(10) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }

    private fun openMusicEditor(): MusicEditorFragment {
        // A second of looper time lets the editor screen finish its pending work before the music
        // button is clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        activity.findViewById<View>(R.id.editorMusicBtn).performClick()
        // Reports the player as started at 8000 ms, the session clip's length.
        viewModel.reportPlayerStarted(8000)
        idle()
        // single() fails the test if the click opened no music editor or more than one.
        return activity.supportFragmentManager.fragments.filterIsInstance<MusicEditorFragment>().single()
    }

    private val viewModel get() = activity.getViewModel<MusicEditorViewModel>()

    /** Scrolls the action buttons until the [action]'s shows, and taps it. */
    private fun MusicEditorFragment.tap(action: Class<out TimelineAction>) {
        // Scans positions in order, scrolling each into place and idling 20 ms so its holder is
        // bound. It returns the first item view whose tag's action is an instance of action and
        // that is enabled, or null.
        val buttons = requireView().findViewById<RecyclerView>(R.id.actionButtonsRecycler)
        fun button() = (0 until buttons.adapter!!.itemCount).firstNotNullOfOrNull { position ->
            buttons.scrollToPosition(position)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            buttons.findViewHolderForAdapterPosition(position)?.itemView
                ?.takeIf { action.isInstance((it.tag as? ButtonItem)?.action) && it.isEnabled }
        }
        // Waits because a button may exist or be enabled only after the music loads.
        waitUntil("the ${action.simpleName} button") { button() != null }
        // button() is searched again after this extra second, since scrolling can rebind the view
        // found during the wait.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        button()!!.performClick()
        idle()
    }

    /**
     * The cast throws if no fragment carries that tag, so a missing sheet fails the test right
     * here.
     */
    private fun sheet(host: MusicEditorFragment, tag: String) = host.childFragmentManager.findFragmentByTag(tag) as DialogFragment

    /** Opens the music editor on the session's music and adds the local track Humming. */
    private fun openWithHummingAdded(): MusicEditorFragment {
        val editor = openMusicEditor()
        waitUntil("the session's music") { titles() == listOf("Theme") }
        editor.tap(TimelineAction.AddTrack::class.java)
        pickLocal(editor, "Humming")
        waitUntil("the added track") { titles() == listOf("Humming", "Theme") }
        return editor
    }

    /** Sets the video volume through the volume sheet. */
    private fun setVideoVolume(editor: MusicEditorFragment, percent: Int) {
        editor.tap(TimelineAction.Volume::class.java)
        // The sheet was opened by the Volume tap just before.
        val volume = sheet(editor, "EditVolumeBottomSheet")
        // Progress is set straight in percent; for example, 40 is later read back as volume 0.4.
        volume.requireView().findViewById<android.widget.SeekBar>(R.id.volumeSeekBar).progress = percent
        volume.requireView().findViewById<View>(R.id.volumeDoneButton).performClick()
        idle()
    }

    private fun browser(host: MusicEditorFragment): DialogFragment {
        // Waits because the sheet appears only once its transaction has run on the looper.
        waitUntil("the music browser") { host.childFragmentManager.findFragmentByTag("GarneRexBottomSheet") != null }
        return sheet(host, "GarneRexBottomSheet")
    }

    private fun pickLocal(host: MusicEditorFragment, title: String) {
        val browser = browser(host)
        // Switches to the local library before the row is picked by its title.
        browser.dialog!!.findViewById<View>(R.id.garneRexLibraryView).performClick()
        browser.browserRow(title).performClick()
        idle()
    }

    /**
     * Sorted so asserts do not depend on the effects' order: Humming and Theme always compare as
     * ["Humming", "Theme"].
     */
    private fun titles() = viewModel.effects.map { it.sourceTitle }.sorted()

    @Test
    fun opensWithTheSessionsMusicAddsTrimsAndSetsVolume() {
        val editor = openMusicEditor()
        waitUntil("the session's music") { titles() == listOf("Theme") }
        // Loaded from the session but untouched, so there are no changes yet.
        assertFalse(viewModel.hasChanges())

        editor.tap(TimelineAction.AddTrack::class.java)
        pickLocal(editor, "Humming")
        waitUntil("the added track") { titles() == listOf("Humming", "Theme") }

        setVideoVolume(editor, 40)
        // The seek bar's 40 becomes 0.4, within 0.01.
        assertEquals(0.4f, viewModel.originalVolume.value!!, 0.01f)
        assertTrue(viewModel.hasChanges())

        // The added track, the selected one, trimmed: its end handle dragged to the middle of the source.
        assertEquals("Humming", viewModel.getSelectedEffectLive().value?.sourceTitle)
        editor.tap(TimelineAction.Edit::class.java)
        val trim = sheet(editor, "EditTrackBottomSheet")
        val trimmer = trim.requireView().findViewById<MediaTrimmerView>(R.id.mediaTrimmerView)
        // Touch positions come from the content area, which has no width until layout.
        waitUntil("the trimmer laid out") { trimmer.contentAreaWidth > 0 }
        // Every event lands at the trimmer's vertical middle, with time 0 for both down and event
        // times.
        fun touch(action: Int, x: Float) = trimmer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, trimmer.height / 2f, 0))
        val end = trimmer.contentAreaStart + trimmer.contentAreaWidth
        // Pressed 1 px past the content's end, on the end handle.
        touch(MotionEvent.ACTION_DOWN, end + 1)
        // Dragged and released at half the content width.
        touch(MotionEvent.ACTION_MOVE, trimmer.contentAreaStart + trimmer.contentAreaWidth / 2)
        touch(MotionEvent.ACTION_UP, trimmer.contentAreaStart + trimmer.contentAreaWidth / 2)
        trim.dismiss()
        idle()
        // Humming is 3 s, so half of it is 1500 ms, give or take 50.
        assertEquals(1500.0, viewModel.effects.first { it.sourceTitle == "Humming" }.effectDurationMs.toDouble(), 50.0)
    }

    @Test
    fun acceptingAPlayingGeneratedTrackAddsItsDownload() {
        // A 3 s WAV in the server's folder, reached below through Upbeat, Morning and Track 1.
        writeWav(File(temp.root, "music/Pop/Upbeat/Morning/sunrise.wav"), 3)
        val editor = openMusicEditor()
        waitUntil("the session's music") { titles() == listOf("Theme") }
        editor.tap(TimelineAction.AddTrack::class.java)
        val browser = browser(editor)
        // The network is connected only once the browser sheet is open, and it points at the test
        // server.
        connectNetwork(application, server.url)
        browser.browserRow("Upbeat").performClick()
        browser.browserRow("Morning").performClick()
        // The file the accepted track should name, checked below against its source URI.
        val downloaded = downloadedTrack(application, "Morning_Track 1")
        browser.browserRow("Track 1").findViewById<View>(R.id.playStopView).performClick()
        // Accept shows only after playback has started, so the test waits for it.
        waitUntil("the accept button") { browser.browserRow("Track 1").findViewById<View>(R.id.trackAccept).isShown }
        browser.browserRow("Track 1").findViewById<View>(R.id.trackAccept).performClick()

        waitUntil("the downloaded track") { titles() == listOf("Morning_Track 1", "Theme") }
        // The effect's source is the downloaded local file.
        assertEquals(Uri.fromFile(downloaded), viewModel.effects.first { it.sourceTitle == "Morning_Track 1" }.sourceUri)
    }

    @Test
    fun theTrackPreviewKeepsToTheTrimmedPart() {
        val editor = openMusicEditor()
        waitUntil("the session's music") { titles() == listOf("Theme") }
        selectTheOnlyTrack(editor)
        editor.tap(TimelineAction.Edit::class.java)
        val trim = sheet(editor, "EditTrackBottomSheet")
        // The sheet's root is the container that also carries the preview position.
        val container = trim.requireView() as MediaTrimmerContainerView
        val trimmer = container.findViewById<MediaTrimmerView>(R.id.mediaTrimmerView)
        waitUntil("the trimmer laid out") { trimmer.contentAreaWidth > 0 }
        // Theme (4 s) trimmed to 1-3 s: its handles dragged to a quarter and three quarters of the source.
        fun drag(from: Float, to: Float) = listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
            .forEach { (action, x) -> trimmer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, trimmer.height / 2f, 0)) }
        // Start handle: pressed 1 px left of the content and dropped at a quarter, which is 1 s of
        // 4 s. End handle: 1 px right of it, dropped at three quarters, which is 3 s.
        drag(trimmer.contentAreaStart - 1, trimmer.contentAreaStart + trimmer.contentAreaWidth / 4)
        drag(trimmer.contentAreaStart + trimmer.contentAreaWidth + 1, trimmer.contentAreaStart + trimmer.contentAreaWidth * 3 / 4)

        // The preview (the trimmer's cursor, in percent of the source) goes to the part's start and stays in the part
        // (Robolectric's audio output takes a track at once: each tick finds it past the part and brings it back).
        waitUntil("the preview at the part's start") { container.playerPositionProgress in 24f..26f }
        // Ten ticks; on each, the cursor must stay within 24–76 %, that is 1–3 s. The message
        // prints the value on failure.
        repeat(10) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            assertTrue("${container.playerPositionProgress}", container.playerPositionProgress in 24f..76f)
        }
        trim.dismiss()
        idle()
        // The preview's player and the export play the trimmed span too (they read the normal-speed duration).
        assertEquals(2000.0, viewModel.effects.single().normalSpeedEffectDurationMs.toDouble(), 50.0)
        // Opened again on the trimmed track, the sheet previews the part, not the whole file from 0.
        editor.tap(TimelineAction.Edit::class.java)
        val reopened = sheet(editor, "EditTrackBottomSheet").requireView() as MediaTrimmerContainerView
        waitUntil("the reopened preview at the part's start") { reopened.playerPositionProgress in 24f..26f }
    }

    @Test
    fun noTrackIsAddedPastTheTracksLimit() {
        // Ten copies replace the single track written in start; the wait below would see 11 if
        // they were added on top.
        sessionMusic(10)
        val editor = openMusicEditor()
        waitUntil("the session's music") { viewModel.effects.size == 10 }
        editor.tap(TimelineAction.AddTrack::class.java)
        // With ten tracks, AddTrack opens no music browser and the count stays at ten.
        assertEquals(null, editor.childFragmentManager.findFragmentByTag("GarneRexBottomSheet"))
        assertEquals(10, viewModel.effects.size)
    }

    /**
     * The !! fails the test at the lookup if the view is missing.
     */
    private fun MusicEditorFragment.view(id: Int): View = requireView().findViewById<View>(id)!!

    /**
     * What Done or the draft save wrote into the session file, sorted like titles().
     */
    private fun savedTitles() = SessionJsonSerializer.readMusicEffects(session.file).map { it.sourceTitle }.sorted()

    @Test
    fun voiceOverIsRecordedFromTheMicrophoneIntoTheDraft() {
        // The device's microphone: a tone, read no faster than it is spoken (44.1 kHz, 16 bit, mono).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Sleeps 1 + size / 88 ms. At 44.1 kHz, 16 bit, mono the tone runs 88,200 bytes a
            // second, about 88 a ms, so 8,820 bytes take 101 ms.
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(1 + size / 88L)
                // A square wave: in each 100 bytes, 50 are 40 and 50 are −40.
                for (i in 0 until size) data[offset + i] = if (i % 100 < 50) 40 else -40
                return size
            }
        })
        val editor = openMusicEditor()
        waitUntil("the session's music") { titles() == listOf("Theme") }
        editor.tap(TimelineAction.AddVoiceRecording::class.java)
        assertTrue(editor.view(R.id.timelineEffectEditorVoiceRecordingContainer).isVisible)

        val record = editor.view(R.id.timelineEffectEditorVoiceRecordingBtn)
        record.performClick()
        // The button's activated state marks a running recording.
        waitUntil("the recording") { record.isActivated }
        // At least 0.4 s of the tone in the take (the recorder starts on the io threads, which other work may hold up).
        waitUntil("the take", 60_000) { viewModel.voiceRecorder.file.length() > 88 * 400 }
        record.performClick()
        // The second click stops the recording at once.
        assertFalse(record.isActivated)
        waitUntil("the voice-over on the timeline", 60_000) { viewModel.effects.any { it.type == MusicEffectType.VOICE } }
        val voice = viewModel.effects.single { it.type == MusicEffectType.VOICE }
        assertEquals("vr-01", voice.sourceTitle)
        val take = voice.sourceUri.toFile()
        // The take sits in the current draft's folder.
        assertEquals(koin.get<DraftManager>().current.value.dir, take.parentFile)
        // The recorder finishes the file (its WAV header) as it is released, beside the effect being made.
        waitUntil("the finished take") { take.length() > 44 + 88 * 400 && String(take.readBytes().copyOf(4)) == "RIFF" }

        // Done ends the recording state; Done again saves the voice-over into the session.
        editor.view(R.id.playbackControllerDoneButton).performClick()
        idle()
        assertFalse(editor.view(R.id.timelineEffectEditorVoiceRecordingContainer).isVisible)
        editor.view(R.id.playbackControllerDoneButton).performClick()
        idle()
        assertEquals(listOf("Theme", "vr-01"), savedTitles())
    }

    private fun selectTheOnlyTrack(editor: MusicEditorFragment) {
        // Selects through the timeline's callback, as a tap on the track would; single() requires
        // exactly one effect.
        editor.requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorVideoTimelineView)
            .actionCallback!!.onEffectSelected(viewModel.effects.single())
        idle()
    }

    /** Filters the selected track through the first equalizer preset after "none" not checked (or, [filtered] false, clears it). */
    private fun applyAPreset(editor: MusicEditorFragment, filtered: Boolean = true) {
        editor.tap(TimelineAction.Effects::class.java)
        val presets = sheet(editor, "EditEqualizerEffectsBottomSheet").requireView()
            .findViewById<RecyclerView>(R.id.editTrackEqualizerRecyclerView)
        waitUntil("the presets") { presets.adapter!!.itemCount > 1 }
        // Position 0 is "none". With filtered, the first unchecked preset after it is picked, so
        // the filter always changes; otherwise 0 clears it.
        val items = (presets.adapter as EffectsAdapter).currentList
        val preset = if (filtered) items.indices.first { it > 0 && !items[it].effect.isChecked } else 0
        // The play URI before the click, so the wait below can see the new render or its removal.
        val before = viewModel.getSelectedEffectLive().value?.playUri
        presets.scrollToPosition(preset)
        // The holder is null until the scroll has laid it out.
        waitUntil("the preset laid out") { presets.findViewHolderForAdapterPosition(preset) != null }
        presets.findViewHolderForAdapterPosition(preset)!!.itemView.performClick()
        // Done once the play URI has changed and the presence of an equalizer effect matches
        // filtered.
        waitUntil("the filtered track") { viewModel.getSelectedEffectLive().value!!.let { it.playUri != before && (it.equalizerEffect != null) == filtered } }
    }

    @Test
    fun backWithOnlyTheSessionsMusicAsksAndItsSaveKeepsIt() {
        // Back straight from the editor screen, without opening the music editor.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // The popup shown on back offers to update the draft.
        shadowOf(application).latestPopupWindow.contentView.findViewById<View>(R.id.editorUpdateDraftButton).performClick()
        idle()
        // The update keeps the session's one track.
        assertEquals(listOf("Theme"), savedTitles())
    }

    @Test
    fun anEqualizerPresetFiltersTheSelectedTrack() {
        val editor = openMusicEditor()
        waitUntil("the session's music") { titles() == listOf("Theme") }
        selectTheOnlyTrack(editor)
        applyAPreset(editor)
        // The track now plays the filtered copy the ffmpeg executable wrote into the draft.
        val played = viewModel.effects.single().playUri.toFile()
        // The filtered copy carries the transformed_Theme_ prefix and holds more than a 44-byte
        // header.
        assertTrue(played.name, played.name.startsWith("transformed_Theme_") && played.length() > 44)
        // The source stays the original Theme.wav; only the play URI moves to the copy.
        assertEquals(viewModel.effects.single().sourceUri, Uri.fromFile(File(koin.get<DraftManager>().current.value.dir, "Theme.wav")))
    }

    /** The session's one track selected and filtered through a preset, the presets' sheet closed. */
    private fun filterTheOnlyTrack(editor: MusicEditorFragment) {
        selectTheOnlyTrack(editor)
        applyAPreset(editor)
        // The presets' sheet is closed and the looper idled before the next step taps anything.
        sheet(editor, "EditEqualizerEffectsBottomSheet").dismiss()
        idle()
    }

    @Test
    fun aClearedEqualizerLeavesNoFilteredCopyAfterDone() {
        val editor = openMusicEditor()
        waitUntil("the session's music") { titles() == listOf("Theme") }
        filterTheOnlyTrack(editor)
        // Preset 0 clears the filter, which changes the play URI again.
        applyAPreset(editor, filtered = false)
        sheet(editor, "EditEqualizerEffectsBottomSheet").dismiss()
        idle()

        editor.view(R.id.playbackControllerDoneButton).performClick()
        idle()
        // After Done, no file named with "transformed" remains anywhere under the draft.
        assertEquals(emptyList<File>(), koin.get<DraftManager>().current.value.dir.walk().filter { "transformed" in it.name }.toList())
    }

    @Test
    fun doneSavesTheMusicAndTheVideoVolumeIntoTheSession() {
        val editor = openWithHummingAdded()
        setVideoVolume(editor, 40)

        editor.view(R.id.playbackControllerDoneButton).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is MusicEditorFragment })
        assertEquals(listOf("Humming", "Theme"), savedTitles())
        val saved = SessionJsonSerializer.readEditorEffects(session.file)
        // Video volume 0.4; the additional source volume stays at 1.
        assertEquals(0.4f to 1f, saved.videoVolume to saved.additionalSourceVolume)
        // The editor's history, whose music its preview player is handed (its GL thread cannot run here).
        assertEquals(listOf("Humming", "Theme"), koin.get<EditorHistory>().effectItems.map { (it as EditorMusicEffect).sourceTitle }.sorted())

        // The next visit opens with what was saved.
        openMusicEditor()
        waitUntil("the saved music") { titles() == listOf("Humming", "Theme") }
        assertEquals(0.4f, viewModel.originalVolume.value!!, 0.01f)
        // Reopened on exactly what was saved, the editor counts no changes.
        assertFalse(viewModel.hasChanges())
    }

    @Test
    fun backWithChangesDiscardsThemOnConfirm() {
        val editor = openWithHummingAdded()
        // The added track filtered through a preset: its filtered copy stands in the draft beside it.
        applyAPreset(editor)
        sheet(editor, "EditEqualizerEffectsBottomSheet").dismiss()
        idle()

        // Cancel with changes asks for confirmation first.
        editor.view(R.id.playbackControllerCancelButton).performClick()
        idle()
        // The positive button confirms the discard.
        sheet(editor, "EditorAlertDialogFragment").requireView().findViewById<View>(R.id.alertPositiveButton).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is MusicEditorFragment })
        // The editor keeps the session's music only; the added track's files (its filtered copy too) are gone from the draft.
        assertEquals(listOf("Theme"), koin.get<EditorHistory>().effectItems.map { (it as EditorMusicEffect).sourceTitle })
        assertEquals(listOf("Theme"), savedTitles())
        // Both Humming.wav and its filtered copy have "Humming" in their names, so neither may
        // remain.
        assertEquals(emptyList<File>(), koin.get<DraftManager>().current.value.dir.walk().filter { "Humming" in it.name }.toList())
    }

    /** A touch on [view], and what it starts run. */
    private fun press(view: View) {
        // A touch rather than performClick, so the view's touch handling runs.
        view.touch()
        idle()
    }

    @Test
    fun aCancelledPresetChangeLeavesTheSavedTrackPlayingItsRender() {
        val editor = openMusicEditor()
        waitUntil("the session's music") { titles() == listOf("Theme") }
        filterTheOnlyTrack(editor)
        press(editor.view(R.id.playbackControllerDoneButton))
        // The render saved by the first Done.
        val saved = SessionJsonSerializer.readMusicEffects(session.file).single().playUri

        // Reopened, the track given another preset, and the change cancelled on confirm.
        val reopened = openMusicEditor()
        waitUntil("the saved music") { titles() == listOf("Theme") }
        filterTheOnlyTrack(reopened)
        press(reopened.view(R.id.playbackControllerCancelButton))
        // Confirming the cancel discards the second preset.
        press(sheet(reopened, "EditorAlertDialogFragment").requireView().findViewById(R.id.alertPositiveButton))
        // The session and the history name the saved render, the one filtered copy left in the draft.
        assertEquals(saved, SessionJsonSerializer.readMusicEffects(session.file).single().playUri)
        assertEquals(saved, (koin.get<EditorHistory>().effectItems.single() as EditorMusicEffect).playUri)
        // Only the first render remains among the draft's transformed files; the second one is
        // gone.
        assertEquals(listOf(saved.toFile()), koin.get<DraftManager>().current.value.dir.walk().filter { it.isFile && "transformed" in it.name }.toList())
    }
}
