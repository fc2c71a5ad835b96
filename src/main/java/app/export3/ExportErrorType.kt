/*
 * Kinds of export failure; DefaultErrorParser yields only the last two.
 */
package app.export3

enum class ExportErrorType {
    PREVIEW_ERROR,
    EXPORT_RESULT_ERROR,
    INVALID_LICENSE,
}
