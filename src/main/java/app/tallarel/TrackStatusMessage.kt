package app.tallarel

import com.fenriro.sdk.garnerex.tallarel.TrackStatusResponse
import com.fenriro.sdk.garnerex.tallarel.TrackTask

/**
 * Gets a message about the statuses of the requested tasks in this response.
 *
 * @param requestedTaskIds The IDs of the tasks to count.
 */
internal fun TrackStatusResponse.message(requestedTaskIds: Set<String>): String =
    error?.let { "Error: $error" } ?: run {
        // Null data is treated as no tasks.
        val tasks = data?.tasks ?: emptyList<TrackTask>()
        val inProgress = tasks
            .filter { task -> task.taskId in requestedTaskIds && task.statusCode == TaskStatus.IN_PROGRESS.code }
            .count()
        val done = tasks
            .filter { task -> task.taskId in requestedTaskIds && task.statusCode == TaskStatus.DONE.code }
            .count()

        // Checks all returned tasks, not just requested ones, so a response with only unrequested
        // tasks prints zero counts.
        if (tasks.isEmpty()) {
            "List of tasks is empty"
        } else {
            "inProgress : $inProgress, done : $done"
        }
    }
