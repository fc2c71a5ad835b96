/*
 * Describes one clip in a recording sequence: its source, full duration, played window, rotation,
 * draw parameters, recording type, picture-in-picture flag and optional extra audio. Equality and
 * hashing cover every property, mediaId included, so two ranges built separately with default ids
 * never compare equal. Parcelling writes the properties in a fixed order, and createFromParcel
 * reads them back one for one. copy rebuilds the range and keeps the current mediaId unless
 * another is passed.
 */
package app.video

import android.net.Uri
import android.os.Parcel
import android.os.ParcelUuid
import android.os.Parcelable
import app.effects.media.RecordingType
import app.media.VideoDetails
import app.media2.VideoDrawParams
import com.fenriro.sdk.core.Rotation
import java.util.UUID

/**
 * Each construction without a mediaId draws a fresh random UUID. playToMs defaults to durationMs,
 * so the whole clip plays, and the additional audio defaults to Uri.EMPTY at volume 1.
 */
class VideoRecordRange(
    val mediaId: ParcelUuid = ParcelUuid(UUID.randomUUID()),
    override val durationMs: Long,
    override val speed: Float,
    override val sourceUri: Uri, //actual video
    override val mimeType: String = "video/mp4",//mime
    override var playFromMs: Long = 0,
    override var playToMs: Long = durationMs,
    override var rotation: Rotation = Rotation.ROTATION_0,
    //user changes to video
    val drawParams: VideoDrawParams = VideoDrawParams.default,
    override val type: RecordingType,
    override var imageSourceUri: Uri? = null,
    override val pipApplied: Boolean,
    override val additionalAudioSourceUri: Uri = Uri.EMPTY,
    override val additionalAudioSourceVolume: Float = 1f,
    override val containsAudio: Boolean
) : Parcelable, VideoDetails {

    /**
     * Gives the length of the played window only, with speed not applied: playFromMs 1000 and
     * playToMs 4000 give 3000.
     */
    val playLengthMs: Long get() = playToMs - playFromMs

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoRecordRange) return false

        if (mediaId != other.mediaId) return false
        if (durationMs != other.durationMs) return false
        // Float.compareTo gives a total order, so NaN matches NaN, which stays in line with the
        // Float.hashCode used below.
        if (speed.compareTo(other.speed) != 0) return false
        if (sourceUri != other.sourceUri) return false
        if (mimeType != other.mimeType) return false
        if (playFromMs != other.playFromMs) return false
        if (playToMs != other.playToMs) return false
        if (rotation != other.rotation) return false
        if (drawParams != other.drawParams) return false
        if (type != other.type) return false
        if (imageSourceUri != other.imageSourceUri) return false
        if (pipApplied != other.pipApplied) return false
        if (additionalAudioSourceUri != other.additionalAudioSourceUri) return false
        if (additionalAudioSourceVolume.compareTo(other.additionalAudioSourceVolume) != 0) return false
        if (containsAudio != other.containsAudio) return false

        return true
    }

    override fun hashCode(): Int {
        val prime = 31
        // Combines the same fields that equals compares, multiplying by 31 at each step. Booleans
        // add 1 or 0, and a null imageSourceUri adds 0.
        var result = mediaId.hashCode()
        result = prime * result + durationMs.hashCode()
        result = prime * result + speed.hashCode()
        result = prime * result + sourceUri.hashCode()
        result = prime * result + mimeType.hashCode()
        result = prime * result + playFromMs.hashCode()
        result = prime * result + playToMs.hashCode()
        result = prime * result + rotation.hashCode()
        result = prime * result + drawParams.hashCode()
        result = prime * result + type.hashCode()
        result = prime * result + (imageSourceUri?.hashCode() ?: 0)
        result = prime * result + (if (pipApplied) 1 else 0)
        result = prime * result + additionalAudioSourceUri.hashCode()
        result = prime * result + additionalAudioSourceVolume.hashCode()
        result = prime * result + (if (containsAudio) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "VideoRecordRange(mediaId=$mediaId, durationMs=$durationMs, speed=$speed, " +
                "sourceUri=$sourceUri, mimeType=$mimeType, playFromMs=$playFromMs, " +
                "playToMs=$playToMs, rotation=$rotation, drawParams=$drawParams, type=$type, " +
                "imageSourceUri=$imageSourceUri, pipApplied=$pipApplied, " +
                "additionalAudioSourceUri=$additionalAudioSourceUri, additionalAudioSourceVolume=$additionalAudioSourceVolume, " +
                "containsAudio=$containsAudio)"
    }

    /**
     * The write order here must match the read order in createFromParcel exactly. Adding, removing
     * or reordering a field on one side only would misread every later value.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(mediaId, flags)
        out.writeLong(durationMs)
        out.writeFloat(speed)
        out.writeParcelable(sourceUri, flags)
        out.writeString(mimeType)
        out.writeLong(playFromMs)
        out.writeLong(playToMs)
        // Enums are written as their constant names, so valueOf on the reading side throws if a
        // name has no matching constant there.
        out.writeString(rotation.name)
        out.writeParcelable(drawParams, flags)
        out.writeString(type.name)
        // imageSourceUri is the only property that may be null. writeParcelable records the null,
        // and the reader takes it without !!.
        out.writeParcelable(imageSourceUri, flags)
        // Booleans are written as 1 or 0, and the reader treats any nonzero int as true.
        out.writeInt(if (pipApplied) 1 else 0)
        out.writeParcelable(additionalAudioSourceUri, flags)
        out.writeFloat(additionalAudioSourceVolume)
        out.writeInt(if (containsAudio) 1 else 0)
    }

    /**
     * The defaults take the current values, so unlike the constructor, copy keeps this mediaId. A
     * copy with no arguments therefore equals the original.
     */
    fun copy(
        mediaId: ParcelUuid = this.mediaId,
        durationMs: Long = this.durationMs,
        speed: Float = this.speed,
        sourceUri: Uri = this.sourceUri,
        mimeType: String = this.mimeType,
        playFromMs: Long = this.playFromMs,
        playToMs: Long = this.playToMs,
        rotation: Rotation = this.rotation,
        drawParams: VideoDrawParams = this.drawParams,
        type: RecordingType = this.type,
        imageSourceUri: Uri? = this.imageSourceUri,
        pipApplied: Boolean = this.pipApplied,
        additionalAudioSourceUri: Uri = this.additionalAudioSourceUri,
        additionalAudioSourceVolume: Float = this.additionalAudioSourceVolume,
        containsAudio: Boolean = this.containsAudio
    ): VideoRecordRange {
        return VideoRecordRange(
            mediaId = mediaId,
            durationMs = durationMs,
            speed = speed,
            sourceUri = sourceUri,
            mimeType = mimeType,
            playFromMs = playFromMs,
            playToMs = playToMs,
            rotation = rotation,
            drawParams = drawParams,
            type = type,
            imageSourceUri = imageSourceUri,
            pipApplied = pipApplied,
            additionalAudioSourceUri = additionalAudioSourceUri,
            additionalAudioSourceVolume = additionalAudioSourceVolume,
            containsAudio = containsAudio
        )
    }

    companion object CREATOR : Parcelable.Creator<VideoRecordRange> {

        override fun createFromParcel(parcel: Parcel): VideoRecordRange {
            // Named arguments are evaluated in the order they are written, which here matches the
            // write order. !! throws a NullPointerException if a required parcelable or string
            // reads as null, and valueOf throws IllegalArgumentException for an unknown enum name.
            return VideoRecordRange(
                mediaId = parcel.readParcelable(VideoRecordRange::class.java.classLoader)!!,
                durationMs = parcel.readLong(),
                speed = parcel.readFloat(),
                sourceUri = parcel.readParcelable(VideoRecordRange::class.java.classLoader)!!,
                mimeType = parcel.readString()!!,
                playFromMs = parcel.readLong(),
                playToMs = parcel.readLong(),
                rotation = parcel.readString()!!.let { Rotation.valueOf(it) },
                drawParams = parcel.readParcelable<VideoDrawParams>(VideoDrawParams::class.java.classLoader)!!,
                type = parcel.readString()!!.let { RecordingType.valueOf(it) },
                imageSourceUri = parcel.readParcelable(VideoRecordRange::class.java.classLoader),
                pipApplied = parcel.readInt() != 0,
                additionalAudioSourceUri = parcel.readParcelable(VideoRecordRange::class.java.classLoader)!!,
                additionalAudioSourceVolume = parcel.readFloat(),
                containsAudio = parcel.readInt() != 0,
            )
        }

        /**
         * Returns an array whose entries all start as null.
         */
        override fun newArray(size: Int): Array<VideoRecordRange?> {
            return arrayOfNulls(size)
        }
    }
}
