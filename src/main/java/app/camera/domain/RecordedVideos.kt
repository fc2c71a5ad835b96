package app.camera.domain

import app.media.VideoDetails

/**
 * The segments recorded in the camera session, in recording order.
 */
class RecordedVideos(val maxTotalDuration: Long, private val minTotalDuration: Long) {

    private val videos = mutableListOf<VideoDetails>()

    fun add(video: VideoDetails) {
        videos.add(video)
    }

    operator fun contains(video: VideoDetails): Boolean = video in videos

    fun getRecords(): List<VideoDetails> = videos.toList()

    fun removeLastRecord(): VideoDetails? = videos.removeLastOrNull()

    fun clear() {
        videos.clear()
    }

    fun hasVideos(): Boolean = videos.isNotEmpty()

    fun isEmpty(): Boolean = videos.isEmpty()

    fun isMinDurationReached(): Boolean = getTotalDuration() >= minTotalDuration

    /**
     * Length of the recorded clips.
     */
    fun getTotalDuration(): Long = videos.sumOf { it.durationMs }

    /**
     * Time spent recording: each clip's length scaled by the speed it was recorded at.
     */
    fun getRealDuration(): Long = videos.sumOf { (it.durationMs * it.speed).toLong() }
}
