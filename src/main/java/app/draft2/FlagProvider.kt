/*
 * Reports whether one on/off setting is enabled.
 */
package app.draft2

interface FlagProvider {
    fun isEnabled(): Boolean
}
