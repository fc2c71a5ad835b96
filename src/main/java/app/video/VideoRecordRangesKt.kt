/*
 * Helpers that build VideoRecordRange values from VideoDetails and summarise lists of ranges by
 * play length and picture-in-picture state.
 */
package app.video

import android.net.Uri
import app.effects.media.RecordingType
import app.media.VideoDetails

/**
 * Adds up each range's played window: windows of 3000 and 2000 give 5000, and an empty list gives
 * 0.
 */
fun List<VideoRecordRange>.sumPlayLengths(): Long {
    var result = 0L
    this.forEach {
        result += it.playLengthMs
    }
    return result
}

/**
 * Gets a new random mediaId, default draw params and default additional audio, whatever the
 * details hold for those. Only imageSourceUri comes from the caller.
 */
fun toVideoRecord(
    details: VideoDetails,
    imageSourceUri: Uri?
): VideoRecordRange {
    return VideoRecordRange(
        durationMs = details.durationMs,
        speed = details.speed,
        sourceUri = details.sourceUri,
        mimeType = details.mimeType,
        playFromMs = details.playFromMs,
        playToMs = details.playToMs,
        rotation = details.rotation,
        type = details.type,
        imageSourceUri = imageSourceUri,
        pipApplied = details.pipApplied,
        containsAudio = details.containsAudio
    )
}

/**
 * A camera clip with picture-in-picture counts as PIP, and every other type is returned unchanged.
 */
val VideoRecordRange.effectiveType get() = if (type == RecordingType.CAMERA && pipApplied) RecordingType.PIP else type

val List<VideoRecordRange>.anyPipApplied get() = any { it.pipApplied }

val RecordingType.isSlideshowType get() = this == RecordingType.SLIDESHOW || this == RecordingType.CAMERA_SLIDESHOW

val RecordingType.isCameraType get() = this == RecordingType.CAMERA || this == RecordingType.CAMERA_SLIDESHOW

fun List<VideoRecordRange>.mapPlayLengths(): List<Long> {
    return this.map { it.playLengthMs }
}

/**
 * Unlike toVideoRecord, this copies the additional audio URI and volume from the details. It
 * leaves imageSourceUri null and draws a fresh mediaId.
 */
fun VideoDetails.toRecordRange(): VideoRecordRange {
    return VideoRecordRange(
        durationMs = durationMs,
        speed = speed,
        sourceUri = sourceUri,
        mimeType = mimeType,
        playFromMs = playFromMs,
        playToMs = playToMs,
        rotation = rotation,
        type = type,
        pipApplied = pipApplied,
        additionalAudioSourceUri = additionalAudioSourceUri,
        additionalAudioSourceVolume = additionalAudioSourceVolume,
        containsAudio = containsAudio
    )
}
