/*
 * Exception for a cancelled export; its message is always the same.
 */
package app.errors

class ExportCanceledException : Exception("Export was cancelled")
