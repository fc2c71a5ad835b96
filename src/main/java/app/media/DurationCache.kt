/*
 * Shared cache from a Uri-and-flag pair to a duration; MediaDurationProvider fills and reads it.
 */
package app.media

import android.net.Uri
import app.effects2.CacheRegistry

val durationCache = CacheRegistry.createCache<Pair<Uri, Boolean>, Long>(5000)
