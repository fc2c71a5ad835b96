/*
 * Extends the base export parameters with camera effects and maps editor-open events to their
 * entry point. The base map is computed for every event but used only in the export branch. Base
 * keys sit on the right, so they win over camera_effects on a name clash.
 */
package editor.analytics

import analytics.Event
import app.aspects.AspectsProvider
import app.draft2.EffectsStore
import app.sdkinfo.buildVideoEditorSdkInfo

class CameraEffectsEventMapper(
    private val sessionSerializer: EffectsStore,
    aspectsProvider: AspectsProvider
) : BaseEventMapper(aspectsProvider) {

    override fun map(event: Event): Map<String, Any?> {
        val parameters = super.map(event)

        return when (event) {
            is ExportEvent.ExportFinished -> mapOf(
                "camera_effects" to sessionSerializer.deserializeCameraEffects().toList(),
            ) + parameters
            is EditorEvent.VideoEditorOpened -> mapOf(
                "entry_point" to event.entryPoint.name.lowercase(),
            ) + buildVideoEditorSdkInfo()
            else -> emptyMap()
        }
    }

    companion object
}
