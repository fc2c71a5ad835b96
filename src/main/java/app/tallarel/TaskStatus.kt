package app.tallarel

/**
 * Defines the current status of a track in the processing queue.
 *
 * @property code A numeric task status. See the table below to find out available task statuses.
 *
 * |  Task Status |  Description                |
 * |--------------|-----------------------------|
 * |  1           | Task is in progress         |
 * |  2           | Done                        |
 */
public enum class TaskStatus(public val code: Int) {
    IN_PROGRESS(1), DONE(2);

    public companion object {
        /**
         * Any code other than 1 or 2 throws NoSuchElementException, so callers must pass only
         * known codes.
         */
        public fun fromCode(code: Int): TaskStatus = TaskStatus.values().first { it.code == code }
    }
}
