/*
 * Builds an android.resource Uri for one of twenty bundled raw sample tracks, picked at random on
 * each call.
 */
package audio.browser

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import app.res.ids.R.raw as ResourceIds

object ResourceUris {

    private val resourceIds = listOf(
        ResourceIds.sampleTrack1,
        ResourceIds.sampleTrack2,
        ResourceIds.sampleTrack3,
        ResourceIds.sampleTrack4,
        ResourceIds.sampleTrack5,
        ResourceIds.sampleTrack6,
        ResourceIds.sampleTrack7,
        ResourceIds.sampleTrack8,
        ResourceIds.sampleTrack9,
        ResourceIds.sampleTrack10,
        ResourceIds.sampleTrack11,
        ResourceIds.sampleTrack12,
        ResourceIds.sampleTrack13,
        ResourceIds.sampleTrack14,
        ResourceIds.sampleTrack15,
        ResourceIds.sampleTrack16,
        ResourceIds.sampleTrack17,
        ResourceIds.sampleTrack18,
        ResourceIds.sampleTrack19,
        ResourceIds.sampleTrack20,
    )

    fun buildResourceUri(context: Context): Uri {
        // Picks uniformly, so repeated calls may return the same track.
        val resourceId = resourceIds.random()
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(context.resources.getResourcePackageName(resourceId))
            .appendPath(context.resources.getResourceTypeName(resourceId))
            .appendPath(context.resources.getResourceEntryName(resourceId))
            .build()
    }
}
