package app.tallarel

/**
 * An exception carrying an error code and a text.
 *
 * @property code The error code.
 * @property text A text explaining the exception's origin.
 */
public data class ApiException(
    public val code: Int,
    private val text: String
) : Exception(text)
