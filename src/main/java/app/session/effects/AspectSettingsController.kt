/*
 * Mirrors the session file's aspect settings, trimmer transition tags and entry-point flag into an
 * AspectState, and writes aspect changes back. The aspect value falls back to the provider's
 * defaults whenever the file has none.
 */
package app.session.effects

import app.aspects.AspectsProvider
import app.json.SessionJsonSerializer
import app.session.SessionTask
import app.video.EditorScreen
import app.video.isDraftsScreen
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import app.draft2.FileProvider

class AspectSettingsController(
    sessionParamsProvider: FileProvider,
    private val aspectsProvider: AspectsProvider,
) : SessionTask<AspectState>(sessionParamsProvider) {

    override val state = AspectState(aspectsProvider.provide().defaultSettings)
    /**
     * Re-reads the entry point from the session file on every access. It is true only for the
     * drafts screen.
     */
    private val isEnabled get() = EditorScreen.fromValue(SessionJsonSerializer.readEntryPoint(sessionFile)).isDraftsScreen

    /**
     * Runs after state is initialised, because property initialisers run in declaration order.
     */
    init {
        onExecute()
    }

    override fun onExecute() {
        state.aspectSettings.value = SessionJsonSerializer.readAspect(sessionFile)
            ?: aspectsProvider.provide().defaultSettings
        loadTags()
        state.enabled.value = isEnabled
    }

    private fun loadTags() {
        // A missing trimmer entry yields an empty tag list.
        state.aspectTags.value = SessionJsonSerializer.readTrimmer(sessionFile)?.transitions ?: emptyList()
    }

    fun updateAspectSettings(settings: AspectSettings?) {
        SessionJsonSerializer.writeAspect(sessionFile, settings)
        // The value is read back rather than taken from settings, so the flow holds what the
        // serializer stored.
        state.aspectSettings.value = SessionJsonSerializer.readAspect(sessionFile) ?: aspectsProvider.provide().defaultSettings
    }
}
