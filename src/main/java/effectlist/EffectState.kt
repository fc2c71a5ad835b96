/*
 * Load state of an effect list row: Idle, or still Loading.
 */
package effectlist

enum class EffectState {
    Idle,
    Loading,
}
