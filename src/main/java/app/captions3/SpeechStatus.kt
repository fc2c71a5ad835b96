/*
 * Three-valued speech status: available, no speech, or not available.
 */
package app.captions3

enum class SpeechStatus {
    AVAILABLE,
    NO_SPEECH,
    NOT_AVAILABLE,
}
