/*
 * Derives the audio volume settings for a set of recorded ranges by checking which kinds of audio
 * they carry and reading the current volumes from the editor history.
 */
package app.editor3

import android.content.Context
import android.net.Uri
import app.effects.media.RecordingType
import app.media.toPercent
import app.picker.ui.AdvancedAudioVolumeBottomSheet
import app.video.VideoRecordRange
import app.draft2.MediaMetadataReader

class RecordSettingsBuilder(
    private val context: Context,
    private val effectsRepository: EditorHistory,
) {
    /**
     * Creates the volume settings for the given record ranges.
     * */
    fun buildSettings(recordRanges: List<VideoRecordRange>): AdvancedAudioVolumeBottomSheet.PipVolumeParams {
        // Camera and PIP ranges rely on their own containsAudio flag, while gallery ranges are
        // checked by opening their source file's metadata. find stops at the first match, so no
        // further gallery files are opened once one has audio.
        val cameraRangeWithAudio = recordRanges.find { (it.type == RecordingType.CAMERA || it.type == RecordingType.PIP) && it.containsAudio }
        val galleryRangeWithAudio = recordRanges.find {
            it.type == RecordingType.GALLERY && MediaMetadataReader.open(context, it.sourceUri)?.use { reader -> reader.hasAudio } == true
        }
        val hasCameraAudio = cameraRangeWithAudio != null || galleryRangeWithAudio != null
        // Any range whose extra audio source is not Uri.EMPTY counts as a second source.
        val firstSourceRange = recordRanges.firstOrNull { it.additionalAudioSourceUri != Uri.EMPTY }
        val hasGallery = firstSourceRange != null

        // Volume for camera or gallery audio, if any range has it.
        val cameraVolume = if (hasCameraAudio) effectsRepository.videoVolume.toPercent() else 0
        // Volume for the second source, if any range has one.
        val galleryVolume = if (hasGallery) effectsRepository.additionalVolume.toPercent() else 0

        return AdvancedAudioVolumeBottomSheet.PipVolumeParams(
            cameraVolume,
            hasCameraAudio,
            galleryVolume,
            hasGallery
        )
    }
}
