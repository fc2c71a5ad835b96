/*
 * A callback that does nothing, kept as one shared object instance.
 */
package app.camera2

internal object NoOpActionSeventh : () -> Unit {
  override fun invoke() {
  }
}
