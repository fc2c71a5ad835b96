/*
 * Effect order provider that always returns an empty list.
 */
package app.ui.overlay

internal class EmptyStringListProvider : app.draft2.EffectOrderProvider {

    override fun provide(): List<String> {
        return emptyList()
    }
}
