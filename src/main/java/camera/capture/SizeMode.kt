/*
 * Two sizing modes, with FIXED returned as the default.
 */
package camera.capture

enum class SizeMode {
    FIXED, ADAPTIVE;

    companion object {
        @JvmStatic
        fun getDefault(): SizeMode = FIXED
    }
}
