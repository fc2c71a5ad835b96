package app.video.export

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

class FFmpegRunner(
  context: Context
) {

  /**
   * Directory with the app's native libraries, where the ffmpeg executable is located
   */
  private val nativeLibDir = context.applicationInfo.nativeLibraryDir

  /**
   * Execute FFmpeg program with specified cmd line parameters
   *
   * @param cmd cmd line parameters
   */
  fun execute(cmd: Array<String>): Process {
    Log.d("FFMPEG", "FFmpeg execute cmd: ${cmd.joinToString(" ")}")

    // ffmpeg is an executable program embedded in the lib directory
    val ffmpegPath = File(nativeLibDir, "libffmpegbnbexec.so").absolutePath
    val fullCmd = arrayOf(ffmpegPath) + cmd
    return try {
      // LD_LIBRARY_PATH lets the executable load its shared libraries from the same directory.
      Runtime.getRuntime().exec(fullCmd, arrayOf("LD_LIBRARY_PATH=$nativeLibDir"))
    } catch (e: IOException) {
      // Only launch failures throw; exit status stays with the returned Process.
      throw FFmpegException("Error during ffmpeg execution", e)
    }
  }

  companion object
}
