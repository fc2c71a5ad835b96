/*
 * Contract that reports whether face AR effects can run on this device.
 */
package app.effects2

interface FaceArAvailability {
    fun isAvailable(): Boolean
}
