/*
 * Supplies the stored serialized effects with both volume fields replaced by the values captured
 * at construction.
 */
package app.picker.ui

import app.json.SessionJsonSerializer

internal class RangeCopyProvider(
    private val effects: SessionJsonSerializer.SerializedEditorEffects,
    private val videoVolume: Float,
    private val additionalSourceVolume: Float,
) : () -> SessionJsonSerializer.SerializedEditorEffects {
    /**
     * Volumes are fixed per instance, so newer volumes need a new provider.
     */
    override fun invoke(): SessionJsonSerializer.SerializedEditorEffects = effects.copy(
        videoVolume = videoVolume,
        additionalSourceVolume = additionalSourceVolume,
    )
}
