package app.video.export

import android.content.Context
import android.net.Uri
import com.fenriro.sdk.ve.media.FFmpegMediaExtractor
import java.io.IOException

/**
 * A wrapper class for [FFmpegMediaExtractor] which allows finding closest sync frame times.
 */
internal class SyncFrameFinder private constructor(
  private val extractor: FFmpegMediaExtractor,
) {
  companion object Factory {

    fun create(context: Context, uri: Uri, isForVideo: Boolean): SyncFrameFinder {
      return SyncFrameFinder(
        extractor = FFmpegMediaExtractor.create(context, uri, /* isForVideo = */ isForVideo)
          ?: throw IOException("Failed to instantiate extractor")
      )
    }
  }

  /**
   * Searching for previous sync (key) frame of recorded video
   *
   * @param initialEndUs value may be in range [0..duration]
   *
   * @return pts of the sync time
   *
   * @see SyncTimeReader
   */
  fun findPrevSyncTime(
    initialEndUs: Long
  ): Long {
    val extractor = extractor
    extractor.seekTo(initialEndUs)
    val endPtsUs = extractor.currentSampleTime()
    // If the seek lands at or after the requested time, the request itself is returned unchanged
    // rather than a key-frame time.
    if (endPtsUs >= initialEndUs) {
      return initialEndUs
    }
    // Otherwise scans every remaining sample and keeps the latest time not after initialEndUs;
    // stays Long.MIN_VALUE if none qualifies.
    var maxSyncUs: Long = Long.MIN_VALUE
    do {
      val ts = extractor.currentSampleTime()
      if (ts <= initialEndUs) {
        maxSyncUs = maxOf(ts, maxSyncUs)
      }
    } while (extractor.advance())
    return maxSyncUs
  }

  /**
   * Searching for next sync (key) frame of recorded video
   *
   * @param initialStartUs value may be in range [0..duration]
   *
   * @return pts of the sync time
   *
   * @see SyncTimeReader
   */
  fun findNextSyncTime(
    initialStartUs: Long
  ): Long {
    val extractor = extractor
    extractor.seekTo(initialStartUs)
    val startPtsUs = extractor.currentSampleTime()
    // Long.MIN_VALUE is excluded so that input always goes through the scan below.
    if (startPtsUs >= initialStartUs && initialStartUs != Long.MIN_VALUE) {
      return extractor.currentSampleTime()
    }
    var minSyncUs: Long = Long.MAX_VALUE
    var ts: Long
    // Scans forward until the next key frame, keeping the smallest sample time at or after
    // initialStartUs.
    do {
      ts = extractor.currentSampleTime()
      if (ts >= initialStartUs) {
        minSyncUs = minOf(ts, minSyncUs)
      }
    } while (extractor.advance() && !extractor.isCurrentSampleKeyFrame())
    return when {
      minSyncUs != Long.MAX_VALUE -> minSyncUs
      extractor.currentSampleTime() != -1L -> extractor.currentSampleTime()
      // falls back to the last sample time read in the loop
      else -> ts
    }
  }

  /**
   * Releasing resources allocated by this class
   */
  fun release() {
    extractor.release()
  }
}
