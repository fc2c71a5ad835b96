package export

import androidx.lifecycle.ViewModel
import app.export.ExportTask

/**
 * The export screen's view model, over the export task that renders the video.
 */
internal class ExportViewModel(private val exportTask: ExportTask) : ViewModel()
