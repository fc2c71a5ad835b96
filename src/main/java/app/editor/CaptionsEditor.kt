/*
 * Contract for an editor of caption attachments: it gets and sets attachment parameters, requests
 * input with apply and cancel callbacks, and reports when interaction is ready.
 */
package app.editor

import app.editor3.Attachment
import app.editor3.ParticipantRole
import interaction.BooleanCallback
import interaction.InteractionAppearanceParams

interface CaptionsEditor {
    var userRole: ParticipantRole
    fun getParams(): Attachment
    fun setParams(value: Attachment)
    fun requestInput(onApply: () -> Unit, onCancel: (String) -> Unit)
    fun refresh()
    fun clear()
    fun setOnInteractionReadyListener(listener: BooleanCallback)
    fun setAppearanceParams(params: InteractionAppearanceParams) {}
}
