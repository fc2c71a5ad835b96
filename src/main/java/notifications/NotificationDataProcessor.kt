/*
 * A suspending hook that processes a notification's JSON payload for an Android notification id,
 * with a restore flag and timestamp.
 */
package notifications

import android.content.Context
import org.json.JSONObject

interface NotificationDataProcessor {
    suspend fun processNotificationData(
        context: Context,
        androidNotificationId: Int,
        jsonPayload: JSONObject,
        isRestoring: Boolean,
        timestamp: Long
    )
}
