/*
 * Names the two export layouts: a ZIP archive or a folder.
 */
package app.export2

enum class ExportFormat { ZIP, FOLDER }
