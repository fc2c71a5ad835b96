/*
 * Extension form of FileUtils.clearDirectory, returning its result for this directory.
 */
package app.files

import files.FileUtils
import java.io.File

fun File.clearDirectory(): Boolean = FileUtils.clearDirectory(this)
