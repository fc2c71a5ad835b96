package media.duration

import java.io.FileFilter

/**
 * Accepts files that hold at least one byte.
 */
fun getEmptyFileFilter(): FileFilter = FileFilter { it.isFile && it.length() > 0 }
