package interaction

/**
 * A quiz answer as the quiz editor shows it; isNew marks a default text the user is meant to
 * replace.
 */
data class AnswerItem(
    val id: Long,
    val text: String,
    val isSelected: Boolean = false,
    val isNew: Boolean = false
)
