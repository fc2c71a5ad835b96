/*
 * A singleton callback whose invocation has no effect at all.
 */
package app.camera2

internal object NoOpActionThird : () -> Unit {
  override fun invoke() {
  }
}
