package app.camera.domain

import app.camera2.RecordedVideo

/**
 * The segments recorded in the camera session, in recording order.
 */
class RecordedVideos(val maxTotalDuration: Long) {

    private val videos = mutableListOf<RecordedVideo>()

    fun add(video: RecordedVideo) {
        videos.add(video)
    }

    fun getVideos(): List<RecordedVideo> = videos.toList()

    fun removeLast(): RecordedVideo? = videos.removeLastOrNull()

    fun clear() {
        videos.clear()
    }

    fun hasVideos(): Boolean = videos.isNotEmpty()

    fun isEmpty(): Boolean = videos.isEmpty()

    /**
     * Length of the recorded clips.
     */
    fun getTotalDuration(): Long = videos.sumOf { it.duration }

    /**
     * Time spent recording: each clip's length scaled by the speed it was recorded at.
     */
    fun getRealDuration(): Long = videos.sumOf { (it.duration * it.speed).toLong() }
}
