/*
 * Adds nothing to DraftExportTask; implementers take on that contract as it is.
 */
package session

import app.draft2.DraftExportTask

interface DraftExportable : DraftExportTask
