package app.export3

import android.os.Bundle

/**
 * The combined outcome of an export's videos, bundle and preview.
 */
sealed class SlideSource {
    data class Success(val videos: List<ExportVideo>, val bundle: Bundle, val preview: ExportOutput) : SlideSource()
    data class Error(val error: Throwable) : SlideSource()
}
