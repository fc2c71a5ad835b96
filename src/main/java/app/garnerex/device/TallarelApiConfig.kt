/*
 * Immutable settings for the API connection and generated tracks; every field has a default, so
 * callers can override only some.
 */
package app.garnerex.device

data class TallarelApiConfig(
    val tallarelLicence: String = "",
    val tallarelToken: String = "",
    val generatedTrackDurationSec: Int = 30,
    val generateTrackBitrate: Int = 128,
    val generatedTrackIntencity: String = "high",
    val generatedTrackFormat: String = "mp3",
    val generatedTracksAmount: Int = 5,
    val baseUrl: String = "http://localhost/"
)
