/*
 * Source of the device performance tier used for availability and resolution choices.
 */
package app.effects2

interface HardwareClassProvider {
    fun getHardwareClass(): HardwareClass
}
