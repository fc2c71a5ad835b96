/*
 * Resolves drawable ids by name and builds android.resource Uris from resource ids.
 */
package app.util

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.Log

fun Context.getDrawableId(name: String): Int? {
    return try {
        // getIdentifier returns 0 when no resource matches, and that case is mapped to null below.
        val id = resources.getIdentifier(name, "drawable", packageName)
        if (id != 0) {
            id
        } else {
            null
        }
    } catch (error: Resources.NotFoundException) {
        Log.w("Context", "Cannot get drawable resource id by name = $name")
        null
    }
}

fun Context.getResourceUri(resId: Int): Uri {
    return Uri.parse(
        ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" +
                resources.getResourcePackageName(resId)
                + '/'
                + resources.getResourceTypeName(resId)
                + '/'
                + resources.getResourceEntryName(resId)
    )
}
