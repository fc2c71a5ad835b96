package app.video.export

import android.content.Context
import android.net.Uri
import app.ui2.isContentUrl
import java.io.Closeable

/**
 * A class designed to read pts from different times and try to find the nearest sync (key) frame for it.
 *
 * NOTE: For local files, all reads are cached by [uri] in [extractorCache].
 * One can release extractor using [close].
 */
class SyncTimeReader(
  context: Context,
  private val uri: Uri,
  private val isForVideo: Boolean,
) : Closeable {
  /**
   * Created on first lookup only, so a cache hit never opens an extractor; NONE means no locking,
   * so use from one thread.
   */
  private val extractorLazy =
    lazy(LazyThreadSafetyMode.NONE) { SyncFrameFinder.create(context, uri, isForVideo) }
  private val extractor: SyncFrameFinder
    get() = extractorLazy.value

  /**
   * Only content URIs and files under filesDir are cached; others are read each time.
   */
  private val isLocalFile = uri.isContentUrl || uri.path?.startsWith(context.filesDir.path) == true

  override fun close() {
    // Skips release when no lookup ever created the extractor.
    if (extractorLazy.isInitialized()) {
      extractor.release()
    }
  }

  /**
   * Searching for previous sync (key) frame of recorded video
   *
   * @param initialEndUs value may be in range [0..duration]
   *
   * @return pts of the sync time
   */
  fun findPrevSyncTime(
    initialEndUs: Long
  ): Long {
    if (!isLocalFile) {
      return extractor.findPrevSyncTime(initialEndUs)
    }

    // Key includes direction, so prev and next results for one time never collide.
    val key = CacheKey(
      uri = uri,
      isForVideo = isForVideo,
      isFindNext = false,
      initialTimeUs = initialEndUs
    )
    return extractorCache[key] ?: extractor.findPrevSyncTime(initialEndUs).also {
      extractorCache[key] = it
    }
  }

  /**
   * Searching for next sync (key) frame of recorded video
   *
   * @param initialStartUs value may be in range [0..duration]
   *
   * @return pts of the sync time
   */
  fun findNextSyncTime(
    initialStartUs: Long
  ): Long {
    if (!isLocalFile) {
      return extractor.findNextSyncTime(initialStartUs)
    }

    val key = CacheKey(
      uri = uri,
      isForVideo = isForVideo,
      isFindNext = true,
      initialTimeUs = initialStartUs
    )
    return extractorCache[key] ?: extractor.findNextSyncTime(initialStartUs).also {
      extractorCache[key] = it
    }
  }
}
