/*
 * Pairs one video's info with its export's success or failure.
 */
package app.export3

import app.media2.VideoInfo

data class ExportResult2(val result: Result<ExportVideo>, val info: VideoInfo)
