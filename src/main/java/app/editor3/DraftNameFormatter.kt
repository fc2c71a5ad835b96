package app.editor3

/**
 * Interface for formatting draft names.
 */
interface DraftNameFormatter {
    
    /**
     * Formats a draft name based on its position and creation date.
     *
     * @param sameDayIndex The index of this draft among the drafts created on the same day
     * @param creationTimestampMs The creation timestamp in milliseconds since epoch
     * @return Formatted draft name
     */
    fun formatName(sameDayIndex: Int, creationTimestampMs: Long): String
}
