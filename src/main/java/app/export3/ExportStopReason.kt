/*
 * Why an export was stopped; user cancellation is the only reason.
 */
package app.export3

enum class ExportStopReason {
    CANCELLED_BY_USER,
}
