package app.editor3

import android.os.Parcelable
import app.video.VideoRangeList
import kotlinx.parcelize.Parcelize

/**
 * @param videoRanges list of videos and video trimming ranges
 * @param saveDrafts flag to save draft automatically or not
 * @param pipApplied shows if PiP has been applied for imported video if any
 * @param enableRecordingWithoutMask flag to allow recording without a mask
 * */
@Parcelize
data class EditorArgs(
    val videoRanges: VideoRangeList,
    val saveDrafts: Boolean = true,
    val pipApplied: Boolean,
    val enableRecordingWithoutMask: Boolean,
    val pendingChanges: Boolean = false,
    val hasOnlyImages: Boolean = false,
    val isMaskSupported: Boolean = true
) : Parcelable
