package app.camera2

import android.net.Uri
import app.effects.media.RecordingType
import app.media.VideoDetails
import com.fenriro.sdk.core.Rotation

/**
 * playToMs defaults to the durationMs given, so the whole clip plays; copy with a new durationMs
 * keeps the old playToMs unless passed too.
 */
data class CameraVideoDetails(
    override val durationMs: Long,
    override val speed: Float,
    override val sourceUri: Uri = Uri.EMPTY, //uri for video original
    override val mimeType: String = "video/mp4", //original mime type
    override var playFromMs: Long = 0L, //time for actual video start
    override var playToMs: Long = durationMs, //time for actual video end
    override var rotation: Rotation = Rotation.ROTATION_0,
    override val type: RecordingType = RecordingType.CAMERA,
    override var imageSourceUri: Uri? = null, //image source
    override val pipApplied: Boolean,
    override val additionalAudioSourceUri: Uri, //uri for additional audio track
    override val additionalAudioSourceVolume: Float = 1f, //volume for additional audio
    override val containsAudio: Boolean //is video contains audio
) : VideoDetails
