package app.editor3

/**
 * Result of pagination request which includes metadata - offset in total list, count
 * of items loaded, and number of total items in the list
 */
data class PaginationResult(
    val offset: Int,
    val totalCount: Int,
    val count: Int
)
