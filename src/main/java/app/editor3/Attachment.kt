/*
 * Defines the attachment kinds an editor item can carry, each a Parcelable subclass of one sealed
 * base that fixes its PollKind and may hold appearance params. Each subclass writes its fields in
 * a fixed order, and its Parcel constructor reads them back in that same order, so the two must be
 * changed together. Quiz answers and interest data are nested Parcelables, written inline through
 * their own writeToParcel and read back through their CREATOR. Poll and interest kinds always pass
 * a null appearance, while quiz and question kinds take it from the caller. Equality and hash
 * codes are by value over the stored fields.
 */
package app.editor3

import android.os.Parcel
import android.os.Parcelable
import interaction.InteractionAppearanceParams

/**
 * Each subclass sets type itself, so callers never choose it; appearance is declared here so the
 * base can expose it, but only QuizAttachment and QuestionAttachment forward a caller value.
 */
sealed class Attachment(
    val type: PollKind,
    val appearance: InteractionAppearanceParams? = null,
) : Parcelable {

    class PollAttachment(
        val question: String = "",
        val positiveAnswer: String = "",
        val negativeAnswer: String = "",
    ) : Attachment(
        type = PollKind.POLL,
        appearance = null,
    ) {
        /**
         * Reads the three strings in the order writeToParcel writes them; a null string in the
         * parcel makes the !! throw.
         */
        constructor(parcel: Parcel) : this(
            question = parcel.readString()!!,
            positiveAnswer = parcel.readString()!!,
            negativeAnswer = parcel.readString()!!,
        )

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(question)
            out.writeString(positiveAnswer)
            out.writeString(negativeAnswer)
        }

        override fun describeContents(): Int = 0

        /**
         * type is not compared because each subclass fixes it, so the class check already covers
         * it.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PollAttachment) return false

            if (question != other.question) return false
            if (positiveAnswer != other.positiveAnswer) return false
            if (negativeAnswer != other.negativeAnswer) return false

            return true
        }

        override fun hashCode(): Int {
            var result = question.hashCode()
            result = 31 * result + positiveAnswer.hashCode()
            result = 31 * result + negativeAnswer.hashCode()
            return result
        }

        override fun toString(): String {
            return "Poll(question=$question, positiveAnswer=$positiveAnswer, negativeAnswer=$negativeAnswer)"
        }

        /**
         * Android looks up this CREATOR to rebuild instances from a Parcel; newArray returns an
         * array of nulls for the framework to fill.
         */
        companion object CREATOR : Parcelable.Creator<PollAttachment> {
            override fun createFromParcel(parcel: Parcel): PollAttachment {
                return PollAttachment(parcel)
            }

            override fun newArray(size: Int): Array<PollAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }

    class QuizAttachment(
        val question: String = "",
        val answers: List<QuizAnswer> = emptyList(),
        appearance: InteractionAppearanceParams? = null,
    ) : Attachment(
        type = PollKind.QUIZ,
        appearance = appearance,
    ) {
        /**
         * Reads the question, then the answer count, then that many QuizAnswer records, then a
         * presence flag for appearance. For two answers and no appearance, the parcel holds a
         * string, int 2, two answer records, then int 0.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            mutableListOf<QuizAnswer>().apply {
                val listSize = parcel.readInt()
                repeat(listSize) {
                    val listItem = QuizAnswer.createFromParcel(parcel)
                    add(listItem)
                }
            },
            if (parcel.readInt() == 0) null else InteractionAppearanceParams.CREATOR.createFromParcel(parcel)
        )

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(question)
            out.writeInt(answers.size)
            answers.forEach {
                it.writeToParcel(out, flags)
            }
            // The 0 or 1 flag is written before the appearance so the Parcel constructor knows
            // whether an appearance record follows.
            if (appearance == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                appearance.writeToParcel(out, flags)
            }
        }

        override fun describeContents(): Int = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is QuizAttachment) return false

            if (question != other.question) return false
            // List equality compares sizes and then each pair of QuizAnswer values in order, so
            // the same answers in a different order are not equal.
            if (answers != other.answers) return false
            if (appearance != other.appearance) return false

            return true
        }

        override fun hashCode(): Int {
            var result = question.hashCode()
            result = 31 * result + answers.hashCode()
            // A null appearance adds 0, which keeps the hash consistent with equals, since equals
            // treats two null appearances as equal.
            result = 31 * result + (appearance?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Quiz(question=$question, answers=$answers, appearance=$appearance)"
        }

        companion object CREATOR : Parcelable.Creator<QuizAttachment> {
            override fun createFromParcel(parcel: Parcel): QuizAttachment {
                return QuizAttachment(parcel)
            }

            override fun newArray(size: Int): Array<QuizAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }

    class QuestionAttachment(
        val question: String = "",
        appearance: InteractionAppearanceParams? = null,
    ) : Attachment(
        type = PollKind.QUESTION,
        appearance = appearance,
    ) {
        /**
         * Reads the question and then the appearance flag, in the same order writeToParcel below
         * writes them.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else InteractionAppearanceParams.CREATOR.createFromParcel(parcel)
        )

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(question)
            if (appearance == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                appearance.writeToParcel(out, flags)
            }
        }

        override fun describeContents(): Int = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is QuestionAttachment) return false

            if (question != other.question) return false
            if (appearance != other.appearance) return false

            return true
        }

        override fun hashCode(): Int {
            var result = question.hashCode()
            result = 31 * result + (appearance?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Question(question=$question, appearance=$appearance)"
        }

        companion object CREATOR : Parcelable.Creator<QuestionAttachment> {
            override fun createFromParcel(parcel: Parcel): QuestionAttachment {
                return QuestionAttachment(parcel)
            }

            override fun newArray(size: Int): Array<QuestionAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }

    class InterestAttachment(
        val interestData: InterestData,
    ) : Attachment(
        type = PollKind.INTEREST,
        appearance = null,
    ) {
        /**
         * The parcel holds only the InterestData record, because this kind has no fields of its
         * own.
         */
        constructor(parcel: Parcel) : this(
            InterestData.createFromParcel(parcel)
        )

        override fun writeToParcel(out: Parcel, flags: Int) {
            interestData.writeToParcel(out, flags)
        }

        override fun describeContents(): Int = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is InterestAttachment) return false

            if (interestData != other.interestData) return false

            return true
        }

        override fun hashCode(): Int {
            return interestData.hashCode()
        }

        override fun toString(): String {
            return "Interest(interestData=$interestData)"
        }

        companion object CREATOR : Parcelable.Creator<InterestAttachment> {
            override fun createFromParcel(parcel: Parcel): InterestAttachment {
                return InterestAttachment(parcel)
            }

            override fun newArray(size: Int): Array<InterestAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
