package app.export3

import android.net.Uri

/**
 * The export's preview picture.
 */
data class ExportOutput(val uri: Uri)
