/*
 * Supplies the effect names held by EffectRegistry as a string list.
 */
package app.ui.overlay

import effects.EffectRegistry

class EffectNamesProvider : app.draft2.StringListProvider {

    override fun provide(): List<String> {
        return EffectRegistry.effectNames
    }
}
