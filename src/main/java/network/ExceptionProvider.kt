package network

/**
 * Throws the exception that stands for a missing network connection.
 */
fun interface ExceptionProvider {
    operator fun invoke(): Nothing
}
