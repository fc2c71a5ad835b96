/*
 * A no-op function object, reusable wherever a callback is required.
 */
package app.camera2

internal object NoOpActionSecond : () -> Unit {
  override fun invoke() {
  }
}
