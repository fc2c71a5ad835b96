// Stand-in for the thumbnail SDK's collector: it takes frames with MediaMetadataRetriever on its own thread,
// each turned by its clip's rotation.
package com.fenriro.sdk.ve.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil

class a_2(private val context: Context, private val looper: Looper, private val results: i_2) {
    private val worker = Handler(looper)
    private val main = Handler(Looper.getMainLooper())
    private val generation = AtomicInteger()
    private var request: e_2? = null
    private var onStart: (() -> Unit)? = null

    fun P(callback: (() -> Unit)?) { onStart = callback }

    fun O(request: e_2) { this.request = request }

    fun K() {
        val request = request ?: return
        val id = generation.incrementAndGet()
        onStart?.let { main.post(it) }
        worker.post { collect(request, id) }
    }

    fun Q() { generation.incrementAndGet() }

    fun I() { Q(); worker.removeCallbacksAndMessages(null) }

    fun j() { looper.quitSafely() }

    private fun collect(request: e_2, id: Int) {
        val options = request.options
        if (options.count <= 0 || request.items.isEmpty()) return
        val totalMs = request.items.sumOf { it.range.last - it.range.first }
        val intervalMs = minOf(totalMs, options.windowMs).toDouble() / options.count
        if (intervalMs <= 0) return
        val items = request.items.map {
            val parts = (it.range.last - it.range.first) / intervalMs
            val count = ceil(parts).toInt()
            ThumbsData.ThumbsMeta.Item(it.id, count, parts - (count - 1))
        }
        results.onMeta(b_2.b_3(items, totalMs * 1000))
        val thumbs = LinkedHashMap<ParcelUuid, List<Bitmap>>()
        for ((item, meta) in request.items.zip(items)) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, item.uri)
                thumbs[item.id] = (0 until meta.count).mapNotNull { i ->
                    if (generation.get() != id) return
                    val us = ((item.range.first + i * intervalMs) * 1000).toLong()
                    if (options.width > 0 && options.height > 0 && Build.VERSION.SDK_INT >= 27) {
                        retriever.getScaledFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, options.width, options.height)
                    } else {
                        retriever.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    }?.let { turned(it, item.rotation.angle) }
                }
            } catch (e: RuntimeException) {
                thumbs[item.id] = emptyList()
            } finally {
                retriever.release()
            }
        }
        if (generation.get() == id) results.onThumbs(thumbs)
    }

    /** The frame turned by the clip's angle. */
    private fun turned(frame: Bitmap, angle: Int): Bitmap =
        if (angle == 0) frame else Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, Matrix().apply { postRotate(angle.toFloat()) }, true)
}
