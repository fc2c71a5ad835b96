/*
 * Generic supplier whose provide returns a value of type T on each call.
 */
package app.effects2

interface Provider<T> {
    fun provide(): T
}
