/*
 * Callbacks from a text effect editor: a reset, a text effect being shown or hidden, and a
 * captured frame with its appearance parameters and progress.
 */
package app.editor4

import android.graphics.Bitmap
import app.textoverlay.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.domain.effects.FenneNor

interface EffectEditorListener {
    fun onReset()
    fun onEffectShown(effect: FenneNor.TextEffect)
    fun onEffectHidden(effect: FenneNor.TextEffect)
    fun onFrameCaptured(frame: Bitmap, effectParams: TextOnVideoAppearanceParams, frameProgress: Float)
}
