package app.draft2

/**
 * Exports the current draft, in the format ExportFormat picks.
 */
interface DraftExportTask
