/*
 * Lists the outcomes of validating a file: valid, broken, or an unsupported format.
 */
package app.draft2

enum class FileValidationResult {
    VALID_FILE,
    BROKEN_FILE,
    UNSUPPORTED_FORMAT,
}
