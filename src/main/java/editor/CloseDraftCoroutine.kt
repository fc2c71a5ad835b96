/*
 * Restores default sound effects and empties the music effects, skipping both when no sound
 * settings exist, then resets the draft either at once or through a posted action when the app is
 * closing.
 */
package editor

import app.session.effects.EffectsState

class CloseDraftCoroutine(private val editor: EditorViewModel, private val closeApp: Boolean) {
    
    
    suspend operator fun invoke() {
        val reset = CloseDraftCleanup(editor)
        editor.soundSettings?.applyEffects(EffectsState.defaultParams)
        
        editor.soundSettings?.updateMusicEffects(emptyList())
        
        if (closeApp) {
            editor.postAction(DraftResetCallback(editor, reset))
        } else {
            reset()
        }
    }
}
