package mask

import android.net.Uri

/**
 * An AR mask to apply, by the location of its unpacked folder.
 */
data class MaskEffect(val uri: Uri)
