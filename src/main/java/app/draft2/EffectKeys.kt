/*
 * Builds string keys by joining a category prefix, a colon and the given name. For example,
 * speedKey("slow") returns "speed:slow", and each category has its own prefix.
 */
package app.draft2

object EffectKeys {
    fun speedKey(name: String) = "speed:$name"

    fun timerKey(name: String) = "timer:$name"

    fun fxKey(name: String) = "fx:$name"

    fun colorKey(name: String) = "color:$name"

    fun maskKey(name: String) = "mask:$name"

    fun gifKey(name: String) = "gif:$name"

    fun textKey(name: String) = "text:$name"

    fun timeKey(name: String) = "time:$name"

    fun transitionKey(name: String) = "transition:$name"
}
