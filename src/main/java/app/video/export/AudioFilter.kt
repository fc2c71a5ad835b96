package app.video.export

import android.util.Log
import java.io.File

class AudioFilter(
  private val runner: FFmpegRunner
) {

  /**
   * @param src input file
   * @param dest output file
   * @param filterGraph audio filter graph as string
   * @return true if filters applied successfully and false otherwise
   */
  fun applyFilter(
    src: File,
    dest: File,
    filterGraph: String
  ): Boolean {
    // -y overwrites dest; output is always re-encoded as 16-bit little-endian PCM.
    val cmd = arrayOf(
      "-y",
      "-i",
      src.absolutePath,
      "-af",
      filterGraph,
      "-c:a",
      "pcm_s16le",
      dest.absolutePath
    )
    var result = false

    val process = runner.execute(cmd)
    // stderr is read to its end before the wait, so a full pipe cannot stop the tool.
    val error = process.errorStream.reader().readText()
    val status = process.waitFor()

    // Only exit code 0 counts as success.
    if (status == 0) {
      result = true
    } else {
      Log.e("Equalizer", "ERROR $error")
    }
    return result
  }
}
