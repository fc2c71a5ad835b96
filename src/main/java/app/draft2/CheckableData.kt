/*
 * Wraps any value with a mutable checked flag, and data-class equality compares both fields.
 */
package app.draft2

data class CheckableData<T>(
    val data: T,
    var checked: Boolean
)
