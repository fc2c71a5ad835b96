/*
 * An empty action that can stand in for a required callback.
 */
package app.camera2

internal object NoOpActionSixth : () -> Unit {
  override fun invoke() {
  }
}
