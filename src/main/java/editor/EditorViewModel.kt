package editor

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import app.json.EffectParamsMapper
import app.json.SessionJsonSerializer
import app.editor3.EditorColor
import app.editor4.PlaybackState
import app.effects2.CoroutineDispatchers
import app.ui.Event
import autocut2.AutoCutMusicState
import autocut2.DownloadState
import autocut2.Track
import com.fenriro.sdk.veui.domain.SerializableAutoCutEffectsParams
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import effect.timeline.TimedEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class EditorViewModel {

    /**
     * Removes itself on the first change, so it handles at most one value.
     */
    class OneShotObserver(private val liveData: LiveData<Any?>) : Observer<Any?> {
        override fun onChanged(value: Any?) {
            liveData.removeObserver(this)
        }
    }

    inner class AutoCutEffectsMediator : MediatorLiveData<Event<Unit>?>() {
        private var ready = false
        private var effects: List<SerializableEffectParams>? = null

        /**
         * Effects are applied only once both analytics.effects has emitted and setEffects has been
         * called, in either order. Each later emission or setEffects call applies the stored list
         * again and records history again.
         */
        private fun applyEffects() {
            val params = effects
            if (!ready || params == null) {
                return
            }
            val effects = ArrayList<TimedEffect>()
            for (effectParams in params) {
                // Every entry must be a SerializableTimedEffectParams, or the cast throws. Entries
                // for which createTimedEffect returns null are dropped.
                val effect = createTimedEffect(effectParams as SerializableTimedEffectParams)
                if (effect != null) {
                    effects.add(effect)
                }
            }
            // History is recorded only after every entry has been converted, and before the
            // selection is updated.
            for (effect in effects) {
                actionHistory?.recordEffect(effect.drawable, effect.drawable.type)
            }
            selectionState.setTimedEffects(effects)
            // A new Event is posted on every application, so observers are notified each time.
            value = Event(Unit)
        }

        fun setEffects(effects: List<SerializableEffectParams>) {
            this.effects = effects
            applyEffects()
        }

        init {
            addSource(analytics.effects) {
                ready = true
                applyEffects()
            }
        }
    }

    private suspend fun loadTextFonts() {
        val fonts = withContext(CoroutineDispatchers.io) {
            mediaRepository.getFonts()
        }
        musicSources.value = fonts
    }

    private suspend fun restoreEffects() {
        delay(100)
        stateFlow.value = EditorMode.FinishedStage
    }

    private fun mapAutoCutMusicState(
        musicState: AutoCutMusicState,
        playbackState: PlaybackState
    ): AutoCutMusicState {
        if (musicState is AutoCutMusicState.Success) {
            val oldValues = musicState.listOfTracks
            val listOfTracks = oldValues.map {
                val isPlaying = when (playbackState) {
                    PlaybackState.PLAYING_ALONG_WITH_EFFECT, PlaybackState.PLAYING -> true
                    else -> false
                }
                // A track shows as playing only when playback is PLAYING or
                // PLAYING_ALONG_WITH_EFFECT and the track is downloaded. During PLAYING, a track
                // that is still downloading maps to false.
                Track(it.downloadState, isPlaying and (it.downloadState is DownloadState.Downloaded), it.autoCutTrack)
            }

            return AutoCutMusicState.Success(listOfTracks)
        }
        // Non-Success states pass through unchanged.
        return musicState
    }

    private fun resumeAfterAutoCut() {
        resumePlayback()
    }

    private fun clearCurrentSession() {
        selectionState.reset()

        setAutoCutRunning(false)

        if (isEditorEmpty()) {
            resetLayout()
        }

        if (selectionState.hasSelection()) {
            selectionState.clear()
            release()
        }

        // Camera-track effects are captured before clearEffects and put back afterwards, so they
        // survive the reset; moving this line below clearEffects would lose them.
        val cameraEffects = bitmapProvider.effects
            .filter { it.type == MusicEffectType.CAMERA_TRACK }

        // Stored files are kept whenever saving is enabled.
        if (!isSaveEnabled()) {
            storage.clear()
        }

        bitmapProvider.clearEffects()
        bitmapProvider.setEffects(cameraEffects)
    }

    private suspend fun serializeAllEffects(callback: () -> Unit = {}) {
        val file = storage.sessionFile()
        SessionJsonSerializer.writeEditorEffects(file) {
            val music = EffectParamsMapper.mapMusicEffects(selectionState.musicEffects)
            val lastObjectEffects = objectEffects.value
            val objectEffects = if (stateListener?.objectEffects?.size != lastObjectEffects?.size) {
                // Counts differ: keep the stored object effects
                stateListener?.objectEffects ?: emptyList()
            } else {
                EffectParamsMapper.mapObjectEffects(lastObjectEffects ?: emptySet(), storage)
            }
            val filter = EffectParamsMapper.mapTimedEffects(selectionState.timedEffects)
            val autoCutEffectsParams = SerializableAutoCutEffectsParams(
                EffectParamsMapper.mapAutoCutParams(selectionState.timedEffects.autoCutParams)
            )
            SessionJsonSerializer.SerializedEditorEffects(
                EditorColor(analytics.selectedColor().name),
                selectionState.additionalSourceVolume,
                selectionState.videoVolume,
                music,
                objectEffects,
                filter,
                autoCutEffectsParams
            )
        }

        // The callback runs on the default dispatcher, only after the session file has been
        // written.
        withContext(CoroutineDispatchers.default) {
            callback()
        }
    }

    private fun clearPreviousCaptionsAudioAsync() {
        Log.d("EditorViewModel", "Clear previous captions audio files")

        storage.deleteFiles({ file ->
            val name = file.toString()
            name.endsWith("m4a") && name.startsWith("caption_")
        })
    }

}
