/*
 * A shared callback with an empty body, used where an action is required.
 */
package app.camera2

internal object NoOpActionFifth : () -> Unit {
  override fun invoke() {
  }
}
