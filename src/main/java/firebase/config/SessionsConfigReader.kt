package firebase.config

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Reads sessions settings from the app's manifest meta-data.
 *
 * Since any of these properties can be missing, the return type of them is
 * always nullable.
 */
internal class SessionsConfigReader(context: Context) :
    SessionsSettings {

    private companion object {
        /**
         * @constant Meta-data key for the session restart timeout, in seconds.
         */
        private const val SESSION_RESTART_TIMEOUT_NAME =
            "firebase_sessions_sessions_restart_timeout"

        /**
         * @constant Meta-data key for the sampling rate.
         */
        private const val FIREBASE_SESSIONS_SAMPLE_RATE =
            "firebase_sessions_sampling_rate"

        /**
         * @constant Meta-data key that enables or disables sessions.
         */
        private const val FIREBASE_SESSIONS_ENABLED =
            "firebase_sessions_enabled"
    }

    private val metaData: Bundle

    init {
        // API 33 added the ApplicationInfoFlags overload and deprecated the int-flag call, which
        // older versions still need.
        val applicationInfo = if (Build.VERSION.SDK_INT >= 33) {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        }

        // A manifest without meta-data gives null here. The empty bundle makes every property
        // below return null.
        metaData = applicationInfo.metaData ?: Bundle.EMPTY
    }

    override val sessionsEnabled: Boolean?
        get() = if (metaData.containsKey(FIREBASE_SESSIONS_ENABLED)) {
            metaData.getBoolean(
                FIREBASE_SESSIONS_ENABLED
            )
        } else {
            null
        }

    override val sessionsRestartTimeout: Duration?
        get() = if (metaData.containsKey(SESSION_RESTART_TIMEOUT_NAME)) {
            // The value is whole seconds, so 1800 becomes a 30-minute Duration. A value of another
            // type reads as 0.
            metaData.getInt(
                SESSION_RESTART_TIMEOUT_NAME
            ).toDuration(DurationUnit.SECONDS)
        } else {
            null
        }

    override val samplingRate: Double?
        get() = if (metaData.containsKey(FIREBASE_SESSIONS_SAMPLE_RATE)) {
            metaData.getDouble(
                FIREBASE_SESSIONS_SAMPLE_RATE
            )
        } else {
            null
        }
}
