/*
 * Looks up a single media Uri, where null means none was found.
 */
package app.draft2

import android.net.Uri

interface LatestMediaUriSource {

    fun getLatestMediaUri(): Uri?

}
