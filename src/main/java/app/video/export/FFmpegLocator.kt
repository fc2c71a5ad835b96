/*
 * Keeps the app's native library directory, read once from the Context.
 */
package app.video.export

import android.content.Context

class FFmpegLocator(
  context: Context
) {

  private val nativeLibDir: String = context.applicationInfo.nativeLibraryDir


  companion object
}
