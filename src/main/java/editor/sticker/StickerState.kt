/*
 * Models each sticker list entry as either one shared loading placeholder or a loaded sticker,
 * compared so the placeholder can be found and removed.
 */
package editor.sticker

import app.editor3.Sticker

internal sealed class StickerState {
    object StickerLoading : StickerState()

    data class StickerSuccess(val sticker: Sticker) : StickerState() {
        override fun toString(): String = "Success(sticker=$sticker)"
    }

    // Loading states are all equal; success states compare by sticker.
    override fun equals(other: Any?): Boolean = when (this) {
        is StickerSuccess -> other is StickerSuccess && sticker == other.sticker
        is StickerLoading -> other is StickerLoading
    }

    /**
     * The hash depends only on the runtime class.
     */
    override fun hashCode(): Int = javaClass.hashCode()
}
