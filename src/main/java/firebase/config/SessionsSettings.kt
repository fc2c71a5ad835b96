package firebase.config

import kotlin.time.Duration

/** Session settings; null where the source does not set a value. */
internal interface SessionsSettings {
    val sessionsEnabled: Boolean?
    val sessionsRestartTimeout: Duration?
    val samplingRate: Double?
}
