/*
 * Callback that receives StickerEffectParams as a result.
 */
package app.editor4

import app.editor3.StickerEffectParams

interface ResultListener {
    fun onResult(effectParams: StickerEffectParams)
}
