/*
 * Pairs an effect class with its string resource identifier; data class equality compares both
 * fields.
 */
package effects

data class VideoEffect<T>(
    val clazz: Class<T>,
    val resourceIdentifier: String
)
