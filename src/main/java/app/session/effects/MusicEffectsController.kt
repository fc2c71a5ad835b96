/*
 * Keeps editor and music effects in sync between the session file and an EffectsState. Each
 * mutator writes through SessionJsonSerializer and then re-reads the editor effects into
 * stateFlow. This means observers see the stored form rather than the argument. Construction loads
 * the file once.
 */
package app.session.effects

import app.json.SessionJsonSerializer
import app.session.SessionTask
import app.video.EditorScreen
import app.video.isDraftsScreen
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import java.io.File
import app.draft2.FileProvider

class MusicEffectsController(sessionParamsProvider: FileProvider) :
    SessionTask<EffectsState>(sessionParamsProvider) {

    override val state = EffectsState()

    private val isEnabled get() = EditorScreen.fromValue(SessionJsonSerializer.readEntryPoint(sessionFile)).isDraftsScreen

    init {
        onExecute()
    }

    override fun onExecute() {
        state.stateFlow.value = SessionJsonSerializer.readEditorEffects(sessionFile)
        state.enabledFlow.value = isEnabled
    }

    /**
     * Overwrites the file with the defaults and drops the parent params. onExecute then refreshes
     * the effects and the enabled flag.
     */
    fun reset() {
        applyEffects(EffectsState.defaultParams)
        state.currentParams = null
        onExecute()
    }

    /**
     * Reads the file on each call, and the result is not cached in state.
     */
    fun getMusicEffects(): List<SerializableMusicEffectParams> {
        return SessionJsonSerializer.readMusicEffects(sessionFile)
    }

    fun applyEffects(effects: SessionJsonSerializer.SerializedEditorEffects) {
        // The lambda ignores the previous value, so the whole effects entry is replaced.
        SessionJsonSerializer.writeEditorEffects(sessionFile) { effects }
        state.stateFlow.value = SessionJsonSerializer.readEditorEffects(sessionFile)
    }

    fun setVolume(volume: Float) {
        SessionJsonSerializer.writeVolume(sessionFile, volume)
        state.stateFlow.value = SessionJsonSerializer.readEditorEffects(sessionFile)
    }

    fun updateMusicEffects(musicEffects: Iterable<SerializableMusicEffectParams>) {
        SessionJsonSerializer.writeMusicEffects(sessionFile, musicEffects)
        state.stateFlow.value = SessionJsonSerializer.readEditorEffects(sessionFile)
    }

    /**
     * Only currentParams changes here. The session file and stateFlow are left untouched.
     */
    fun loadParentParams(parentSessionParamsFile: File) {
        state.currentParams = SessionJsonSerializer.readEditorEffects(parentSessionParamsFile)
    }
}
