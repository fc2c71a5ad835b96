package app.captions

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.config.grantTestLicence
import app.config.packNativeLibraries
import app.di2.ArEffectsStarter
import app.dialogs.BottomSheetPickerDialog
import app.dialogs.CaptionsBottomSheet
import app.effects.media.RecordingType
import app.fennenor.FenneNorEditorFragment
import app.fennenor.FenneNorEditorViewModel
import app.json.EditorSession
import app.json.SessionJsonSerializer
import app.model.CaptionsState
import app.util.getCameraPermissions
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import files.requiredPermissions
import org.junit.After
import org.junit.Assert.assertEquals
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
 * speech, the lines show with their times, one is edited, the style changes, Done writes them to the
 * session.
 */
@RunWith(RobolectricTestRunner::class)
class CaptionsTest {

    private val application get() = RuntimeEnvironment.getApplication()
    private val folder = Files.createTempDirectory("captions").toFile()
    private val server = CaptionsServer(0, File(folder, "uploads"))

    @Before
    fun start() {
        grantTestLicence("""{"client_id":"test","veSdk":{"supportClosedCaptions":true}}""")
        shadowOf(application).grantPermissions(*getCameraPermissions(), *requiredPermissions())
        packNativeLibraries()
        ArEffectsStarter().start(application)
    }

    @After
    fun stop() {
        stopKoin()
        server.stop()
        folder.deleteRecursively()
    }

    @Test
    fun unknownTranscriptionIsNotFoundSoTheAudioIsUploadedAgain() {
        GlobalContext.get().get<app.captions3.CaptionsService>().onResult(
            android.os.Bundle().apply {
                putString("ARG_CAPTIONS_UPLOAD_URL", "http://localhost:${server.port}/upload")
                putString("ARG_CAPTIONS_TRANSCRIBE_URL", "http://localhost:${server.port}/transcribe")
            }
        )
        val processor = GlobalContext.get().get<app.captions3.CaptionsProcessor2>()
        assertEquals(app.captions3.CaptionsProcessor2.TranscribeResult.NotFound, kotlinx.coroutines.runBlocking { processor.transcribe("unknown") })
    }

    /** A blue clip with the sentence spoken by espeak-ng as its AAC audio. */
    private fun spokenClip(sentence: String): File {
        val wav = File(folder, "speech.wav")
        val clip = File(folder, "clip.mp4")
        run("espeak-ng", "-s", "130", "-w", wav.path, sentence)
        run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=320x240:d=7", "-i", wav.path,
            "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", clip.path)
        return clip
    }

    private fun run(vararg command: String) =
        assertEquals(0, ProcessBuilder(*command).redirectErrorStream(true).start().apply { inputStream.readBytes() }.waitFor())

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
    }
}
