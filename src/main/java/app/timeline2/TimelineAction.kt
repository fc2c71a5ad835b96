/*
 * Defines the fixed set of timeline actions as parcelable subclasses of BaseAction. Each subclass
 * passes an icon attribute, a title string and a category number to the base class. The three add
 * actions use category 1; Edit, Effects and Delete use category 2; Volume uses category 3. None of
 * them holds any fields, so parcelling writes a single placeholder int, and each CREATOR reads
 * that int back and discards it before returning a new instance.
 */
package app.timeline2

import android.os.Parcel
import android.os.Parcelable
import app.actions.BaseAction
import app.editor5.R.attr as AttrIds
import app.editor5.R.string as StringIds

/**
 * Because the class is sealed, every subclass lives in this file, and a when over TimelineAction
 * can be exhaustive without an else branch.
 */
sealed class TimelineAction(
    iconAttrResId: Int,
    nameResId: Int,
    category: Int,
) : BaseAction(iconAttrResId, nameResId, category) {

    /**
     * Action that allows the user to add a new track.
     */
    class AddTrack : TimelineAction(
        AttrIds.ADD_TRACK,
        StringIds.ADD_TRACK_TITLE,
        1,
    ) {

        /**
         * Wraps BaseAction's string in the subclass name so log output shows which action it is.
         */
        override fun toString(): String =
            "AddTrack(${super.toString()})"

        /**
         * Zero means the parcel holds no file descriptors.
         */
        override fun describeContents(): Int = 0

        /**
         * Writes a placeholder 1 because the action has no state; createFromParcel must read
         * exactly one int so later parcel data stays aligned.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
         * unparcelling looks up.
         */
        companion object CREATOR : Parcelable.Creator<AddTrack> {
            override fun createFromParcel(parcel: Parcel): AddTrack {
                // The value is ignored; reading it only advances the parcel past what
                // writeToParcel wrote.
                parcel.readInt()
                return AddTrack()
            }

            /**
             * Returns a null-filled array of the requested size, as the Parcelable.Creator
             * contract expects.
             */
            override fun newArray(size: Int): Array<AddTrack?> = arrayOfNulls(size)
        }
    }

    /**
     * Action that allows the user to add a new effect.
     */
    class AddEffect : TimelineAction(
        AttrIds.ADD_EFFECT,
        StringIds.ADD_EFFECT_TITLE,
        1,
    ) {

        override fun toString(): String =
            "AddEffect(${super.toString()})"

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        /**
         * Same single-int format as AddTrack, so the write and read counts must stay in step here
         * too.
         */
        companion object CREATOR : Parcelable.Creator<AddEffect> {
            override fun createFromParcel(parcel: Parcel): AddEffect {
                parcel.readInt()
                return AddEffect()
            }

            override fun newArray(size: Int): Array<AddEffect?> = arrayOfNulls(size)
        }
    }

    /**
     * Action that allows the user to add a new voice recording.
     */
    class AddVoiceRecording : TimelineAction(
        AttrIds.ADD_VOICE_RECORDING,
        StringIds.ADD_VOICE_RECORDING_TITLE,
        1,
    ) {

        override fun toString(): String =
            "AddVoiceRecording(${super.toString()})"

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        /**
         * Reads back the one int written by writeToParcel before returning a fresh instance.
         */
        companion object CREATOR : Parcelable.Creator<AddVoiceRecording> {
            override fun createFromParcel(parcel: Parcel): AddVoiceRecording {
                parcel.readInt()
                return AddVoiceRecording()
            }

            override fun newArray(size: Int): Array<AddVoiceRecording?> = arrayOfNulls(size)
        }
    }

    /**
     * Edit shares category 2 with Effects and Delete, which sets it apart from the add actions.
     */
    class Edit : TimelineAction(
        AttrIds.EDIT,
        StringIds.EDIT_TITLE,
        2,
    ) {

        override fun toString(): String =
            "Edit(${super.toString()})"

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<Edit> {
            override fun createFromParcel(parcel: Parcel): Edit {
                parcel.readInt()
                return Edit()
            }

            override fun newArray(size: Int): Array<Edit?> = arrayOfNulls(size)
        }
    }

    /**
     * Also category 2 and parcelled in the same single-int format.
     */
    class Effects : TimelineAction(
        AttrIds.EFFECTS,
        StringIds.EFFECTS_TITLE,
        2,
    ) {

        override fun toString(): String =
            "Effects(${super.toString()})"

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<Effects> {
            override fun createFromParcel(parcel: Parcel): Effects {
                parcel.readInt()
                return Effects()
            }

            override fun newArray(size: Int): Array<Effects?> = arrayOfNulls(size)
        }
    }

    /**
     * Category 2; a fresh instance is returned on every unparcel, so callers should compare by
     * type rather than by identity.
     */
    class Delete : TimelineAction(
        AttrIds.DELETE,
        StringIds.DELETE_TITLE,
        2,
    ) {

        override fun toString(): String =
            "Delete(${super.toString()})"

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<Delete> {
            override fun createFromParcel(parcel: Parcel): Delete {
                parcel.readInt()
                return Delete()
            }

            override fun newArray(size: Int): Array<Delete?> = arrayOfNulls(size)
        }
    }

    /**
     * Volume is the only action in category 3.
     */
    class Volume : TimelineAction(
        AttrIds.VOLUME,
        StringIds.VOLUME_TITLE,
        3,
    ) {

        override fun toString(): String =
            "Volume(${super.toString()})"

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<Volume> {
            override fun createFromParcel(parcel: Parcel): Volume {
                parcel.readInt()
                return Volume()
            }

            override fun newArray(size: Int): Array<Volume?> = arrayOfNulls(size)
        }
    }
}
