/*
 * Pairs two address strings; empty only when both are empty.
 */
package app.autocut

class AudioUrls(val audioDataUrl: String, val audioTracksUrl: String) {
    fun isEmpty() = audioDataUrl.isEmpty() && audioTracksUrl.isEmpty()
}
