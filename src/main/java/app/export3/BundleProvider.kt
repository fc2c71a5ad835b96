/*
 * Builds a Bundle asynchronously from optional parcelable input and the videos' info.
 */
package app.export3

import android.os.Bundle
import android.os.Parcelable
import app.media2.VideoInfo
import kotlinx.coroutines.Deferred

interface BundleProvider {
    fun createBundleAsync(inputData: Parcelable?, videosInfo: List<VideoInfo>): Deferred<Bundle>
}
