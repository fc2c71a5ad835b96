/*
 * A callback that delegates to the fragment's resetViewState each time it is invoked.
 */
package app.camera2

internal class OwnerResetAction(
    private val fragment: CameraFragment
) : () -> Unit {
    override fun invoke() {
        fragment.resetViewState()
    }
}
