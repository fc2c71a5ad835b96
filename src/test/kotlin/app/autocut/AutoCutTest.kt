/*
 * Drives AutoCut end to end under Robolectric against AutoCutServer on a temp folder. The setup
 * writes the server's files, grants licence and permissions, binds AudioUrls to the server's port,
 * and only then reads the EditorSession from Koin. openEditor builds a real two-second clip,
 * stores it in that session and opens the editor on it. take taps a track row, waits for its
 * download to appear, and registers a media-extractor track for the session's copy so the editor
 * can read it. Teardown stops Koin before the server and then removes the folder.
 */
package app.autocut

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.audio.browser.waitUntil
import app.config.TestMediaStore
import app.draft2.FileValidationResult
import app.editor3.EditorHistory
import app.gallery.ui.GalleryAdapter
import app.config.grantTestLicence
import app.di2.ArEffectsStarter
import app.effects.media.RecordingType
import app.json.EditorSession
import app.json.SessionJsonSerializer
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.ve.flow.answerAlert
import com.fenriro.sdk.veui.domain.SerializableAutoCutTheme
import com.fenriro.sdk.veui.domain.SerializableAutoCutThemeParams
import files.requiredPermissions
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import replacement.autocut.AutoCutServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * AutoCut against stubs/replacement/autocut on a free local port: the AutoCut screen, opened by the
 * gallery's AutoCut button, downloads the engine's audio data and shows its progress and the engine stand-in's answer; the editor loads the
 * AutoCut tracks of the session's themes, and the one selected is downloaded and becomes the video's music.
 */
@RunWith(RobolectricTestRunner::class)
class AutoCutTest {

    private val application get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own temp folder and server.
     */
    private val folder = Files.createTempDirectory("autocut").toFile()
    /**
     * Built with port 0; the port it actually serves on is read back through server.port when the
     * URLs are bound.
     */
    private val server = AutoCutServer(0, folder)
    /**
     * The same id is the external_id in tracks.json and the theme's track id in the editor tests,
     * which links the two.
     */
    private val trackId = "0b7c6c52-3d7e-4f0e-9a55-7f1b8a1f2c01"
    private lateinit var session: EditorSession

    @Before
    fun start() {
        // This layout matches the zip entry names in the first test and the copy compared later
        // under filesDir/autocut.
        File(folder, "audio_data/db").mkdirs()
        // Large enough that the download takes a moment, while the screen shows its progress.
        File(folder, "audio_data/db/music.bin").writeBytes(java.util.Random(1).let { r -> ByteArray(8_000_000).also(r::nextBytes) })
        File(folder, "tracks").mkdirs()
        // Bytes cycle modulo 251, so the copy the editor downloads can be compared byte for byte
        // with this file.
        File(folder, "tracks/beat.m4a").writeBytes(ByteArray(300_000) { (it % 251).toByte() })
        // The second entry points to tracks/none.m4a, which only onlyTheChosenTrackIsMarked
        // writes.
        File(folder, "tracks.json").writeText(
            """[{"external_id":"$trackId","title":"Beat","subtitle":"","artist":"Band","url":"tracks/beat.m4a","image_url":"","duration":30000},
               {"external_id":"other","title":"Other","artist":"","url":"tracks/none.m4a","duration":1}]"""
        )
        // supportAutoCut enables the feature for the licence these tests run under.
        grantTestLicence("""{"client_id":"test","veSdk":{"supportAutoCut":true}}""")
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        ArEffectsStarter().start(application)
        // The host points the AutoCut server setting at the replacement.
        loadKoinModules(module { single { AudioUrls("http://localhost:${server.port}/audio_data.zip", "http://localhost:${server.port}/tracks") } })
        // Read after the AudioUrls module is loaded, from the same Koin context that the stop step
        // tears down.
        session = GlobalContext.get().get()
    }

    @After
    fun stop() {
        // Koin is stopped before the server, and the folder is deleted last.
        stopKoin()
        server.stop()
        folder.deleteRecursively()
    }

    private fun openEditor(): VideoCreationActivity {
        val video = File(folder, "clip.mp4")
        // ffmpeg must be on the PATH; it writes a 2 s, 320x240 red H.264 video, and a non-zero
        // exit fails the test.
        val ffmpeg = ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=320x240:d=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", video.path)
        assertEquals(0, ffmpeg.start().waitFor())
        // durationMs 2000 matches the 2 s video; the music effect's duration later equals this
        // 2_000, not the song's 30 s.
        val clip = VideoRecordRange(durationMs = 2000, speed = 1f, sourceUri = Uri.fromFile(video), type = RecordingType.GALLERY, pipApplied = false, containsAudio = false)
        session.applyTracks(listOf(clip), emptyList())
        // The editor entry point in the session file makes the EDITOR screen restore this session,
        // and answerAlert(yes = true) confirms that restore.
        SessionJsonSerializer.writeEntryPoint(session.file, EditorScreen.EDITOR.toString())
        val intent = Intent(application, VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.EDITOR)
        return Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get().also { it.answerAlert(yes = true) }
    }

    @Test
    fun autoCutScreenShowsItsProgressThenTheEngineAnswer() {
        // The server's archive lists the file before the entry of its folder, which keeps the file.
        ZipOutputStream(File(folder, "audio_data.zip").outputStream()).use { zip ->
            listOf("audio_data/db/music.bin", "audio_data/db/").forEach { name ->
                zip.putNextEntry(ZipEntry(name))
                // Folder entries carry no data, so only the file entry gets bytes.
                if (!name.endsWith("/")) zip.write(File(folder, name).readBytes())
            }
        }
        // The gallery (start on GALLERY) with a clip in the phone's media store: the clip selected, then its AutoCut button.
        TestMediaStore.install()
        // A 2 s clip registered as video/mp4 with a 2000 ms duration.
        TestMediaStore.insert(TestMediaStore.makeVideo(folder, "clip", 2), "video/mp4", 2000)
        val intent = Intent(application, VideoCreationActivity::class.java).putExtra(VideoCreationActivity.EXTRA_SCREEN, EditorScreen.GALLERY)
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        val gallery = { activity.supportFragmentManager.findFragmentByTag("GalleryContainer") }
        waitUntil("the gallery's videos") { gallery()?.childFragmentManager?.findFragmentByTag("f0")?.view != null }
        val tiles = gallery()!!.childFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<RecyclerView>(app.draft.R.id.galleryRecyclerView)
        // The tile can be selected only once its single item is validated as a VALID_FILE.
        waitUntil("the clip's tile") { (tiles.adapter as GalleryAdapter).currentList.singleOrNull()?.validationResult == FileValidationResult.VALID_FILE }
        tiles.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Lets the selection settle before the AutoCut button is pressed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        gallery()!!.requireView().findViewById<View>(app.draft.R.id.autocutButtonView).performClick()
        waitUntil("the AutoCut screen", 30_000) { activity.supportFragmentManager.findFragmentByTag("AutoCutFragment")?.view != null }
        val progress = activity.findViewById<TextView>(app.draft.R.id.progressText)
        val error = activity.findViewById<View>(app.draft.R.id.autoCutErrorGroup)
        val seen = mutableSetOf<String>()
        // Every progress text seen while polling is kept, because a percentage may show only
        // briefly before the error group appears.
        waitUntil("the engine's error", 30_000) { seen += progress.text.toString(); error.visibility == View.VISIBLE }
        // At least one text such as "42%" must have been shown.
        assertTrue(seen.toString(), seen.any { it.matches(Regex("\\d+%")) })
        // The engine got the server's audio data; its stand-in finds no themes, and the screen offers a retry.
        assertArrayEquals(File(folder, "audio_data/db/music.bin").readBytes(), File(application.filesDir, "autocut/audio_data/db/music.bin").readBytes())
        // The presenting group stays hidden because no themes came back.
        assertEquals(View.GONE, activity.findViewById<View>(app.draft.R.id.presentingGroup).visibility)
    }

    @Test
    fun editorLoadsTheThemesTracksAndTheSelectedOneBecomesTheMusic() {
        // The theme is written to the session file before the editor opens, so the editor loads
        // its track.
        SessionJsonSerializer.writeAutoCutThemes(
            session.file,
            SerializableAutoCutThemeParams(0, listOf(SerializableAutoCutTheme(trackId, "Beat", "Band", "", "", emptyList())))
        )
        val activity = openEditor()
        val tracks = activity.findViewById<RecyclerView>(app.draft.R.id.autocutMusicRecyclerView)
        waitUntil("the tracks", 30_000) { tracks.adapter!!.itemCount > 0 }
        assertEquals(1, tracks.adapter!!.itemCount)
        // The view holders exist only after a measure and layout pass.
        tracks.measure(0, 0); tracks.layout(0, 0, 1000, 300)
        assertEquals("Beat", tracks.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(app.draft.R.id.trackTitle).text.toString())
        val copy = take(tracks, 0)
        // The track plays under the video: its row shows it taken, the editor's history and the session hold it as the music, and the Music button is marked.
        assertArrayEquals(File(folder, "tracks/beat.m4a").readBytes(), copy.readBytes())
        assertEquals(listOf(Uri.fromFile(copy)), GlobalContext.get().get<EditorHistory>().effectItems.map { it.sourceUri })
        val music = SessionJsonSerializer.readEditorEffects(session.file).musicEffects.single()
        // The music effect's duration is 2_000 ms, the clip's length, although the extractor
        // reports a 30 s song.
        assertEquals(Triple(Uri.fromFile(copy), "Beat", 2_000L), Triple(music.sourceUri, music.sourceTitle, music.effectDurationMs))
        ShadowLooper.idleMainLooper()
        // Idling the main looper lets the Music button's marking be applied.
        assertTrue(activity.findViewById<View>(app.draft.R.id.editorMusicBtn).isActivated)
    }

    @Test
    fun onlyTheChosenTrackIsMarked() {
        // With this file in place, the second track's download succeeds too.
        File(folder, "tracks/none.m4a").writeBytes(ByteArray(1000))
        SessionJsonSerializer.writeAutoCutThemes(session.file, SerializableAutoCutThemeParams(0, listOf(
            SerializableAutoCutTheme(trackId, "Beat", "Band", "", "", emptyList()), SerializableAutoCutTheme("other", "Other", "", "", "", emptyList()))))
        val tracks = openEditor().findViewById<RecyclerView>(app.draft.R.id.autocutMusicRecyclerView)
        waitUntil("the tracks", 30_000) { tracks.adapter!!.itemCount == 2 }
        take(tracks, 0)
        take(tracks, 1)
        // After row 1 is taken, row 0 no longer shows its accept mark.
        assertEquals(listOf(false, true), (0..1).map { taken(tracks, it) })
    }

    private fun taken(tracks: RecyclerView, position: Int): Boolean {
        tracks.measure(0, 0); tracks.layout(0, 0, 1000, 600)
        // A row with no view holder counts as not taken.
        return tracks.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(app.draft.R.id.trackAccept)?.isVisible == true
    }

    /** Taps the row's cover; the download, as the platform's media extractor reads its copy in the session (a 30 s song), is taken. */
    private fun take(tracks: RecyclerView, position: Int): File {
        val downloads = File(application.filesDir, "autocut/tracks")
        // Files already present are recorded, so the new download can be told apart.
        val before = downloads.listFiles().orEmpty().toSet()
        tracks.measure(0, 0); tracks.layout(0, 0, 1000, 600)
        tracks.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(app.draft.R.id.trackCover).performClick()
        // Polls every 10 ms until the folder holds one more file, without running the looper.
        while (downloads.listFiles().orEmpty().size == before.size) Thread.sleep(10)
        // The session keeps its copy under the download's name; single() fails if more than one
        // file appeared.
        val copy = File(session.tempDir, (downloads.listFiles()!!.toSet() - before).single().name)
        // KEY_DURATION is in microseconds, so 30_000_000 means a 30 s song.
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2).apply { setLong(MediaFormat.KEY_DURATION, 30_000_000) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(application, Uri.fromFile(copy), null), format, ByteArray(0))
        waitUntil("the track taken", 30_000) { taken(tracks, position) }
        return copy
    }
}
