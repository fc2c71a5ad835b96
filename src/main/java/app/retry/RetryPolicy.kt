package app.retry

/**
 * How long to wait before retrying a failed task, in milliseconds.
 */
data class RetryPolicy(val baseDelayMs: Long)
