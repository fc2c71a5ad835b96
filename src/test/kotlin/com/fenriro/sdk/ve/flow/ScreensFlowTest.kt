package com.fenriro.sdk.ve.flow

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.SurfaceWithFrame
import app.config.startBehindTestLicence
import app.draft.VideoCreationViewModel
import app.draft2.DraftManager
import app.draft2.SessionHolder
import app.draft2.TrackData
import app.effects.media.RecordingType
import app.picker.ui.VideoTrimmerFragment
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRecordRange
import editor.EditorFragment
import files.requiredPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.UUID

/**
 * Drafts -> trimmer -> editor through the screens: a saved draft opened from the drafts screen's
 * own list restores its trimmer, whose done button opens the editor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceWithFrame::class])
class ScreensFlowTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun savedDraftOpensInTheTrimmerWhoseDoneOpensTheEditor() {
        val koin = startBehindTestLicence()
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        // A recorded 5 s clip with the camera's music track, saved as a draft.
        val clip = File(application.filesDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        koin.get<SessionHolder>().session = TrackData(UUID.randomUUID(), "track", Uri.fromFile(clip), toMs = 5000)
        val creation = koin.get<VideoCreationViewModel>()
        val manager = koin.get<DraftManager>()
        creation.setVideoRanges(listOf(VideoRecordRange(durationMs = 5000, speed = 1f, sourceUri = Uri.fromFile(clip),
            type = RecordingType.CAMERA, pipApplied = false, containsAudio = true)))
        val saved = manager.current.value
        Thread.sleep(2)
        manager.setCurrentDraft(manager.getCurrentDraft())
        ShadowLooper.idleMainLooper()

        val intent = Intent(application, VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.DRAFTS)
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(app.draft.R.id.draftsRecyclerView)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(row.findViewById<TextView>(app.draft.R.id.draftItemName).text.isNotEmpty())
        row.findViewById<android.view.View>(app.draft.R.id.draftItemThumbnailImage).performClick()
        ShadowLooper.idleMainLooper()

        val trimmer = activity.supportFragmentManager.findFragmentById(app.draft.R.id.fragmentContainer) as VideoTrimmerFragment
        assertTrue(manager.current.value.parent!!.isSameDraft(saved))
        val done = trimmer.requireView().findViewById<android.view.View>(app.draft.R.id.trimmerActionDoneButton)
        done.performClick()
        ShadowLooper.idleMainLooper()
        done.performClick()
        ShadowLooper.idleMainLooper()

        val editor = activity.supportFragmentManager.findFragmentById(app.draft.R.id.fragmentContainer)
        assertTrue(editor is EditorFragment)
        assertTrue(editor!!.isVisible)
        assertEquals(0, activity.supportFragmentManager.fragments.count { it.tag == "DraftsFragment" })
    }
}
