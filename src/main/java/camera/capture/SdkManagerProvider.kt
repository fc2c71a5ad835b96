/*
 * Contract for obtaining an SdkManager and for clearing it again.
 */
package camera.capture

interface SdkManagerProvider {
    fun provide(): SdkManager

    fun clear()
}
