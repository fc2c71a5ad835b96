/*
 * Callback given an effect's name on activation, as passed to loadEffectAsync.
 */
package app.effects2

interface EffectActivationListener {
    fun onEffectActivated(name: String)
}
