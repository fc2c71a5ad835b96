/*
 * Checks from an Activity whether listed media uris are accessible.
 */
package app.effects.media

import android.app.Activity
import android.net.Uri

interface MediaAccessChecker {
    fun checkMediaAccess(activity: Activity, mediaList: List<Uri>): Boolean
}
