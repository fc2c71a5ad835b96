package app.fennenor

import com.fenriro.sdk.veui.domain.effects.FenneNor

object FenneNorFilter {

    /** Caption effects: text effects that share one position, moved and scaled together. */
    fun matches(effect: FenneNor): Boolean =
        effect is FenneNor.TextEffect && effect.textParams.isCaptionEffect

    /** Whether both show the same image, so a view need not load it again. */
    fun isSameSticker(old: FenneNor.StickerEffect, new: FenneNor.StickerEffect): Boolean =
        old.uri == new.uri && old.isHiRes == new.isHiRes
}
