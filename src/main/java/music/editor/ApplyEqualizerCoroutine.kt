/*
 * Re-renders an effect's audio through an equalizer filter into a new WAV file under the current
 * draft directory, or falls back to the source file. The effect is then updated on the main
 * dispatcher with the file to play and the equalizer. If the filter throws FFmpegException, the
 * error is logged and a NativeLibsError event is posted. In that case, or when no equalizer is
 * given, the source plays unchanged.
 */
package music.editor

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.core.net.toFile
import app.effects2.CoroutineDispatchers
import app.ui.Event
import app.music.MusicEditorEvent
import app.video.export.FFmpegException
import com.fenriro.sdk.core.effects.k_2
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun MusicEditorViewModel.applyEqualizerCoroutine(
    effect: EditorMusicEffect,
    equalizer: k_2? = null
) {
    // toFile only accepts file-scheme uris and throws IllegalArgumentException for others.
    val srcFile = effect.sourceUri.toFile()
    val fileToPlay = if (equalizer != null) {
        // One directory per source name, inside the current draft's directory.
        val transformedAudioDir = File(
            draftManager.current.value.dir,
            "transformed_${srcFile.nameWithoutExtension}"
        )
        transformedAudioDir.mkdirs()
        // The elapsed-realtime nanosecond suffix gives each render its own file name.
        val file =
            File(
                transformedAudioDir,
                "transformed_${srcFile.nameWithoutExtension}_${SystemClock.elapsedRealtimeNanos()}.wav"
            )

        // Any file with that name is removed and recreated empty before the filter writes into it.
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        val applied = try {
            this.equalizer.applyFilter(
                srcFile,
                file,
                equalizer.getFilterGraph()
            )
        } catch (ffmpegException: FFmpegException) {
            Log.e(
                "MusicEditorViewModel",
                "Error compressed Native Libs. Look documentation",
                ffmpegException
            )
            // The event is launched on the main dispatcher in a new scope, without waiting for it.
            CoroutineScope(CoroutineDispatchers.main).launch {
                messageEvent.value = Event(MusicEditorEvent.NativeLibsError)
            }
            false
        }
        // A false result from the filter also plays the unchanged source, without its empty render.
        if (applied) file else srcFile.also { file.delete() }
    } else {
        // With no equalizer, the source file is played directly.
        srcFile
    }

    val uri = Uri.fromFile(fileToPlay)
    // The equalizer is kept only when the rendered file plays; otherwise the effect stores null.
    withContext(CoroutineDispatchers.main) {
        // Only the playback uri (8th property) and the equalizer (10th property) change
        updateEffect(
            effect.copy(
                effect.component1(),
                effect.component2(),
                effect.component3(),
                effect.component4(),
                effect.component5(),
                effect.component6(),
                effect.component7(),
                uri,
                effect.component9(),
                equalizer.takeIf { fileToPlay != srcFile }
            )
        )
    }
}
