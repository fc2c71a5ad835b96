package app.editor3

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date-based draft name formatter that creates names in the format:
 * "dd MMM yyyy" for the first draft of the day,
 * "dd MMM yyyy(2)", "dd MMM yyyy(3)", etc. for subsequent drafts.
 */
class DateDraftNameFormatter : DraftNameFormatter {
    
    /**
     * The month name follows the default locale at construction; SimpleDateFormat is not
     * thread-safe, so concurrent calls need external synchronization.
     */
    private val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    
    override fun formatName(sameDayIndex: Int, creationTimestampMs: Long): String {
        val date = Date(creationTimestampMs)
        
        val baseName = dateFormat.format(date)
        
        // Index 0 or 1 gives the bare date; index 3 appends "(3)" with no space.
        return if (sameDayIndex <= 1) {
            // First draft of the day doesn't need a number suffix
            baseName
        } else {
            // For subsequent drafts, add (same day index) suffix
            "${baseName}(${sameDayIndex})"
        }
    }

    companion object
}
