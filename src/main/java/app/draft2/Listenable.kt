/*
 * A single-method interface for registering a Draft as a listener, so a lambda can implement it.
 */
package app.draft2

fun interface Listenable {
    fun addListener(listener: Draft)
}
