/*
 * Supplies an ordered list of names as a single-method interface, so a lambda can implement it.
 */
package app.draft2

fun interface EffectOrderProvider {
    fun provide(): List<String>
}
