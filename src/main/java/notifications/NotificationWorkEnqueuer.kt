/*
 * Starts queued work for a notification payload, keyed by osNotificationId and
 * androidNotificationId, with priority and restore flags; it returns a Boolean.
 */
package notifications

import android.content.Context
import org.json.JSONObject

interface NotificationWorkEnqueuer {
    fun beginEnqueueingWork(
        context: Context,
        osNotificationId: String,
        androidNotificationId: Int,
        jsonPayload: JSONObject,
        timestamp: Long,
        isRestoring: Boolean,
        isHighPriority: Boolean
    ): Boolean
}
