/*
 * Takes named events, each a string key with a string value.
 */
package app.config

interface EventSink {
    fun sendEvent(key: String, value: String)
}
