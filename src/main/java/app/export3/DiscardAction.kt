/*
 * A single call, discard, for whatever the implementation throws away.
 */
package app.export3

interface DiscardAction {
    fun discard()
}
