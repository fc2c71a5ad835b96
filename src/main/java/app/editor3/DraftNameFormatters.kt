package app.editor3

/**
 * Factory for creating draft name formatters.
 */
object DraftNameFormatters {
    
    /**
     * Creates the default, date-based draft name formatter.
     */
    fun createFormatter(): DraftNameFormatter {
        // Returns a new instance on each call, so callers never share a date format.
        return DateDraftNameFormatter()
    }

}
