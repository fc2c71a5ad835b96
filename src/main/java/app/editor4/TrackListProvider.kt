package app.editor4

import interaction.InteractionAppearanceParams

/**
 * The interface provides access to the list of appearance params.
 * */
fun interface TrackListProvider {
    /**
     * A fun interface, so a lambda can supply the items.
     */
    fun getItems(): List<InteractionAppearanceParams>
}
