package app.editor4

import com.fenriro.sdk.core.effects.g_2

/**
 * Represents effects data for the presentation layer. The flag [scrollToFirst] gives a hint
 * to scroll the list to the beginning, right after the [effects] list update.
 * */
data class EffectsData(
    val effects: List<g_2>,
    val scrollToFirst: Boolean
)
