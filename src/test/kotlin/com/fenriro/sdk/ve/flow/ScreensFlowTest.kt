/*
 * Drives VideoCreationActivity through its screens under Robolectric. Each test starts Koin behind
 * a test licence and often seeds state through Koin-held objects such as the session, the draft
 * manager or the editor config. It then launches the activity on an EditorScreen and clicks
 * through the gallery, trimmer, camera, alerts and editor, idling the main looper after each step.
 * Screens are found by fragment tag or by whatever the fragment container holds. waitUntil polls
 * for results that come from background work. answerAlert is also used by the editor's tests, and
 * Koin is stopped after every test.
 */
package com.fenriro.sdk.ve.flow

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.audio.browser.touch
import app.audio.browser.waitUntil
import app.camera2.CameraFragment
import app.config.SurfaceWithFrame
import app.config.TestMediaStore
import app.config.startBehindTestLicence
import app.draft.VideoCreationViewModel
import app.draft2.DraftManager
import app.draft2.SessionHolder
import app.draft2.TrackData
import app.draft2.FileValidationResult
import app.editor3.EditorHistory
import app.effects.media.GalleryMode
import app.effects.media.RecordingType
import app.gallery.ui.GalleryAdapter
import app.json.EditorConfig
import app.json.EditorSession
import app.picker.ui.VideoTrimmerFragment
import app.picker.ui.VideoTrimmerViewModel
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView
import editor.EditorFragment
import files.requiredPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The user answers the alert the activity shows (the last session's restore, a failed import): yes or no. */
fun VideoCreationActivity.answerAlert(yes: Boolean) {
    // The alert can be added after background work, so the test waits for its view; once it
    // exists, the `!!` lookup on the next line cannot fail.
    waitUntil("the alert") { supportFragmentManager.findFragmentByTag("EditorAlertDialogFragment")?.view != null }
    val alert = supportFragmentManager.findFragmentByTag("EditorAlertDialogFragment")!!.requireView()
    alert.findViewById<View>(if (yes) app.draft.R.id.alertPositiveButton else app.draft.R.id.alertNegativeButton).performClick()
    // Idling runs what the click posted, such as the dialog's dismissal and the next screen,
    // before the caller checks.
    ShadowLooper.idleMainLooper()
}

/**
 * Drafts -> trimmer -> editor through the screens: a saved draft opened from the drafts screen's
 * own list restores its trimmer, whose done button opens the editor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceWithFrame::class])
class ScreensFlowTest {

    /**
     * Koin's global context is stopped so each test's startBehindTestLicence begins from nothing.
     */
    @After
    fun stop() = stopKoin()

    /**
     * A fresh folder per test holds the clip files, so tests never see each other's files.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so every use reads the application Robolectric has for the current test.
     */
    private val application get() = RuntimeEnvironment.getApplication()

    /** The host's start on [screen], the user's grants given. */
    private fun start(screen: EditorScreen): VideoCreationActivity {
        // The permissions are granted before the activity is built, so it starts without asking
        // for them.
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        val intent = Intent(application, VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, screen)
        // setup() takes the activity to resumed. The idle then runs the work it posted, such as
        // its first fragment transaction.
        return Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    /**
     * The fragment now in the container. It is null while nothing is placed, as when startup waits
     * on the restore alert.
     */
    private val VideoCreationActivity.shown: Fragment? get() = supportFragmentManager.findFragmentById(app.draft.R.id.fragmentContainer)

    /**
     * The 16 written bytes only make the file exist and non-empty; the 4000 ms duration is what
     * the session relies on.
     */
    private fun clip(file: File) = VideoRecordRange(durationMs = 4000, speed = 1f, sourceUri = Uri.fromFile(file.apply { writeBytes(ByteArray(16)) }),
        type = RecordingType.CAMERA, pipApplied = false, containsAudio = true)

    /** A touch on [view] once the click guard's interval has passed. */
    private fun touch(view: View) {
        // Advancing the clock by a second, not just idling, is what lets touches in a row each get
        // through. The idle after the touch runs its posted work.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        view.touch()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun twoClipsFromTheGalleryThroughTheTrimmerOpenSpeedAndMusicInTheEditor() {
        // koin is kept so EditorHistory can be read when the editor opens.
        val koin = startBehindTestLicence()
        // Loaded after the start, this single replaces the program's EditorConfig, so the gallery
        // accepts two selected videos.
        loadKoinModules(module { single { EditorConfig(maxGalleryVideoSources = 2) } })
        TestMediaStore.install()
        // Two videos, v3 and v4; the number also passes to makeVideo and sets insert's value (3000
        // and 4000).
        listOf(3, 4).forEach { TestMediaStore.insert(TestMediaStore.makeVideo(tmp.root, "v$it", it), "video/mp4", it * 1000L) }
        val activity = start(EditorScreen.GALLERY)
        val fragments = activity.supportFragmentManager
        // The gallery's pages are child fragments of the GalleryContainer. "f0" is the first page,
        // whose list holds the videos.
        waitUntil("the gallery") { fragments.findFragmentByTag("GalleryContainer")?.childFragmentManager?.findFragmentByTag("f0")?.view != null }
        val gallery = fragments.findFragmentByTag("GalleryContainer")!!
        val list = gallery.childFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<RecyclerView>(app.draft.R.id.galleryRecyclerView)
        // Validation runs in the background, and both videos must be VALID_FILE before they can be
        // selected.
        waitUntil("both videos") { (list.adapter as GalleryAdapter).currentList.let { it.size == 2 && it.all { video -> video.validationResult == FileValidationResult.VALID_FILE } } }
        (0..1).forEach { touch(list.findViewHolderForAdapterPosition(it)!!.itemView) }
        // Next hands the two selected videos to the trimmer.
        touch(gallery.requireView().findViewById(app.draft.R.id.galleryNextButtonView))
        waitUntil("the trimmer") { fragments.findFragmentByTag("VideoTrimmerFragment")?.view != null }
        touch(fragments.findFragmentByTag("VideoTrimmerFragment")!!.requireView().findViewById(app.draft.R.id.trimmerActionDoneButton))
        // The junction's default transition reaches the editor; the edit is no AutoCut's, so Speed and Music open.
        waitUntil("the editor with the transition", 60_000) { activity.shown is EditorFragment && koin.get<EditorHistory>().stacks.autocutStack.size == 1 }
        val overlay = activity.shown!!.requireView().findViewById<EditorOverlayView>(app.draft.R.id.editorOverlayView)
        touch(overlay.findViewById(app.draft.R.id.editorTimeEffectsBtn))
        // 103 is the state the overlay reports after the speed button, the same value
        // eachToolButtonOpensItsScreen expects as "panel 103".
        assertEquals(103, overlay.viewState)
        // Back closes the speed panel, so the Music button is reachable on the overlay again.
        activity.onBackPressedDispatcher.onBackPressed()
        touch(overlay.findViewById(app.draft.R.id.editorMusicBtn))
        // Music opens a fragment, not an overlay panel, so it is looked for among the activity's
        // fragments.
        waitUntil("the music editor") { fragments.fragments.any { it is music.editor.MusicEditorFragment } }
    }

    @Test
    fun savedDraftOpensInTheTrimmerWhoseDoneOpensTheEditor() {
        val koin = startBehindTestLicence()
        // This test does not use start(), so it grants the permissions itself before building the
        // activity.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        // A recorded 5 s clip with the camera's music track, saved as a draft.
        val clip = File(application.filesDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // A 5 s track from the clip is put in the session before the ranges are set.
        koin.get<SessionHolder>().session = TrackData(UUID.randomUUID(), "track", Uri.fromFile(clip), toMs = 5000)
        val creation = koin.get<VideoCreationViewModel>()
        val manager = koin.get<DraftManager>()
        // Setting the ranges on the view model is what makes the current draft read on the next
        // line.
        creation.setVideoRanges(listOf(VideoRecordRange(durationMs = 5000, speed = 1f, sourceUri = Uri.fromFile(clip),
            type = RecordingType.CAMERA, pipApplied = false, containsAudio = true)))
        val saved = manager.current.value
        // Sleeping two milliseconds makes sure the wall clock has moved on before the draft is set
        // again.
        Thread.sleep(2)
        // The current draft is set again so it appears in the drafts list the activity shows.
        manager.setCurrentDraft(manager.getCurrentDraft())
        ShadowLooper.idleMainLooper()

        val intent = Intent(application, VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.DRAFTS)
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(app.draft.R.id.draftsRecyclerView)
        // Row 0 is the first row the drafts adapter laid out; there is only one draft.
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(row.findViewById<TextView>(app.draft.R.id.draftItemName).text.isNotEmpty())
        // Opening happens through the thumbnail, as a user's tap would.
        row.findViewById<android.view.View>(app.draft.R.id.draftItemThumbnailImage).performClick()
        ShadowLooper.idleMainLooper()

        val trimmer = activity.supportFragmentManager.findFragmentById(app.draft.R.id.fragmentContainer) as VideoTrimmerFragment
        // Opening the draft makes a new current draft whose parent is the saved one, not the saved
        // draft itself.
        assertTrue(manager.current.value.parent!!.isSameDraft(saved))
        val done = trimmer.requireView().findViewById<android.view.View>(app.draft.R.id.trimmerActionDoneButton)
        // Done is pressed twice, with the looper idled after each press. Only after the second
        // press does the test expect the editor.
        done.performClick()
        ShadowLooper.idleMainLooper()
        done.performClick()
        ShadowLooper.idleMainLooper()

        val editor = activity.supportFragmentManager.findFragmentById(app.draft.R.id.fragmentContainer)
        assertTrue(editor is EditorFragment)
        assertTrue(editor!!.isVisible)
        // The drafts screen must be removed from the manager, not just hidden behind the editor.
        assertEquals(0, activity.supportFragmentManager.fragments.count { it.tag == "DraftsFragment" })
        // The activity stays open, since the flow continues in the editor.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun lastSessionDeclinedIsDiscardedAndTheCameraStarts() {
        val koin = startBehindTestLicence()
        // A one-clip session leaves a current draft, so the TRIMMER start has something to offer
        // restoring.
        koin.get<EditorSession>().applyRanges(listOf(clip(tmp.newFile("a.mp4"))))
        val manager = koin.get<DraftManager>()
        val last = manager.current.value
        // With a saved session, the start places no screen until the restore alert is answered.
        val activity = start(EditorScreen.TRIMMER)
        assertNull(activity.shown)
        activity.answerAlert(yes = false)
        assertTrue(activity.shown is CameraFragment)
        // Declining deletes the draft's directory and removes it from the drafts list; both are
        // checked.
        assertFalse(last.dir.exists() || manager.drafts.value.any { it.isSameDraft(last) })
    }

    @Test
    fun startOnTheEditorWithNothingSavedBeginsOnTheCamera() {
        startBehindTestLicence()
        // Nothing is saved, so no restore alert appears and the EDITOR start falls back to the
        // camera.
        val activity = start(EditorScreen.EDITOR)
        assertTrue(activity.shown is CameraFragment)
        assertNull(activity.supportFragmentManager.findFragmentByTag("EditorAlertDialogFragment"))
    }

    @Test
    fun failedImportIsOfferedAgain() {
        startBehindTestLicence()
        val activity = start(EditorScreen.CAMERA)
        // The gallery hands on a clip the phone cannot read.
        activity.onUrisSelected(GalleryMode.NORMAL, listOf(Uri.fromFile(tmp.newFile("broken.mp4"))))
        // The import reads the file in the background before it reports failure, so the test waits
        // for the alert's view.
        waitUntil("the failure") { activity.supportFragmentManager.findFragmentByTag("EditorAlertDialogFragment")?.view != null }
        val first = activity.supportFragmentManager.findFragmentByTag("EditorAlertDialogFragment")!!
        // The alert's title, not a separate message view, carries the import-failure text.
        assertEquals(activity.getString(app.draft.R.string.importFailedMessage), first.requireView().findViewById<TextView>(app.draft.R.id.alertTitleText).text)
        // Yes retries the import, which fails again and shows a new alert.
        activity.answerAlert(yes = true)
        // `!==` makes sure a new dialog instance is shown, not the first one still being found.
        waitUntil("the second failure") { activity.supportFragmentManager.findFragmentByTag("EditorAlertDialogFragment").let { it != null && it !== first } }
        // No gives up on the import and leaves the camera in the container.
        activity.answerAlert(yes = false)
        assertTrue(activity.shown is CameraFragment)
    }

    @Test
    fun failedImportCancelledOnAGalleryStartShowsTheGalleryAgain() {
        startBehindTestLicence()
        val activity = start(EditorScreen.GALLERY)
        val fragments = activity.supportFragmentManager
        waitUntil("the gallery") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        // The failing clip arrives while the activity is on the gallery start.
        activity.onUrisSelected(GalleryMode.NORMAL, listOf(Uri.fromFile(tmp.newFile("broken.mp4"))))
        activity.answerAlert(yes = false)
        // After the cancel the gallery must be shown again, not the camera.
        waitUntil("the gallery again") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
    }

    @Test
    fun videoAddedFromTheTrimmerJoinsItsClips() {
        val koin = startBehindTestLicence()
        TestMediaStore.install()
        // added is the Uri insert returns; it must come out as the trimmer's second source.
        val added = TestMediaStore.insert(TestMediaStore.makeVideo(tmp.root, "added", 3), "video/mp4", 3000)
        val first = clip(tmp.newFile("a.mp4"))
        koin.get<EditorSession>().applyRanges(listOf(first))
        val activity = start(EditorScreen.TRIMMER)
        // Yes restores the one-clip session into the trimmer.
        activity.answerAlert(yes = true)
        val trimmer = activity.shown as VideoTrimmerFragment
        // Add-video opens the gallery over the trimmer.
        trimmer.requireView().findViewById<View>(app.draft.R.id.timelineAddVideo).performClick()
        val fragments = activity.supportFragmentManager
        waitUntil("the gallery") { fragments.findFragmentByTag("GalleryContainer")?.view != null }
        val gallery = fragments.findFragmentByTag("GalleryContainer")!!
        waitUntil("its videos") { gallery.childFragmentManager.findFragmentByTag("f0")?.view != null }
        val list = gallery.childFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<RecyclerView>(app.draft.R.id.galleryRecyclerView)
        // The store holds only the added video, so the list must have exactly one valid entry.
        waitUntil("the video") { (list.adapter as GalleryAdapter).currentList.singleOrNull()?.validationResult == FileValidationResult.VALID_FILE }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        gallery.requireView().findViewById<View>(app.draft.R.id.galleryNextButtonView).performClick()
        // ViewModelProvider(trimmer) returns the trimmer's own view model. The lambda reads its
        // ranges afresh on each call.
        val ranges = { ViewModelProvider(trimmer)[VideoTrimmerViewModel::class.java].videoRangesOf }
        waitUntil("the added clip") { ranges().size == 2 }
        // The gallery returns to the same trimmer instance rather than replacing it.
        assertSame(trimmer, activity.shown)
        // The existing clip stays first and the added one is appended.
        assertEquals(listOf(first.sourceUri, added), ranges().map { it.sourceUri })
    }
}
