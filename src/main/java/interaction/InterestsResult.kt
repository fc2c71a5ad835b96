/*
 * Models the outcome of an interest lookup as either a list of interests or a failure holding an
 * exception.
 */
package interaction

import app.editor3.InterestData

sealed class InterestsResult {

    data class Success(val interests: List<InterestData>) : InterestsResult()

    class Failure protected constructor() : InterestsResult() {
        var exception: Exception? = null
            private set

        /**
         * Two failures are equal when their exceptions are equal, including both being null.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Failure) return false
            return exception == other.exception
        }

        override fun hashCode(): Int = exception!!.hashCode()

        override fun toString(): String = "Failure(exception=$exception)"
    }
}
