/*
 * Outcomes of checking a track, one value per failed check plus ACCEPTABLE.
 */
package app.draft2

enum class TrackCheckResult {
    BROKEN_FILE,
    WRONG_PATH,
    NETWORK_URL,
    UNSUPPORTED_FORMAT,
    MIN_DURATION,
    ACCEPTABLE
}
