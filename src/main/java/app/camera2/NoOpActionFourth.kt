/*
 * A stateless no-op callback object that ignores every invocation.
 */
package app.camera2

internal object NoOpActionFourth : () -> Unit {
  override fun invoke() {
  }
}
