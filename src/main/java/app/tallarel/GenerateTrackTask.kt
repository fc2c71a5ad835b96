package app.tallarel

/**
 * A track generation task.
 *
 * @property id The task ID.
 * @property status A task status. See [TaskStatus] for a list of available values.
 * @property url The URL of the generated track.
 */
public data class GenerateTrackTask(
    val id: String,
    val status: TaskStatus,
    val url: String
)
