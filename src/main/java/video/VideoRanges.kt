/*
 * True when any range holds audio; false for an empty list.
 */
package video

import app.video.VideoRecordRange

fun List<VideoRecordRange>.hasAudio(): Boolean = any { it.containsAudio }
