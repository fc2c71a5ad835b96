/*
 * A singleton empty callback, invoked where nothing should happen.
 */
package app.camera2

internal object NoOpActionFirst : () -> Unit {
  override fun invoke() {
  }
}
