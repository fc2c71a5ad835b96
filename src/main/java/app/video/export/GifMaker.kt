package app.video.export

import android.os.SystemClock
import android.util.Log
import java.io.File

class GifMaker(
  private val runner: FFmpegRunner
) {

  data class Params(
    /**
     * Destination gif file
     */
    val destFile: File,
    /**
     * Time range for gif
     */
    val sourceVideoRangeMs: LongRange = LongRange(0, 1000),
    /**
     * Framerate for gif
     */
    val fps: Int = 15,
    /**
     * Frame width. Frame height will be read from the video automatically
     */
    val width: Int = 240,
    /**
     * Flag of using dithering for gif frames
     */
    val useDithering: Boolean = true,
    /**
     * Flag of usage video reversing for gif reversing
     */
    val reverse: Boolean = true
  )

  fun makeGif(
    srcVideoPath: String,
    params: Params,
    overwrite: Boolean = false
  ): Boolean {
    Log.d(TAG, "Make gif with params: $params")
    // Without overwrite an existing GIF is kept (ffmpeg would refuse it, and the failure would delete it).
    if (!overwrite && params.destFile.exists()) return true
    val (destFile, sourceVideoRangeMs, fps, width, useDithering, reverse) = params

    var result = false
    val gifMakingTimer = SystemClock.elapsedRealtime()

    /**
     * -ss and -t precede -i, so they seek the input; length is last minus first, e.g. 500..2000
     * gives 1500ms. With reverse, frames 1 to 28 are reversed and appended to the clip; dithering
     * builds a palette first, then applies it.
     */
    val cmd: Array<String?> = arrayOf(
      "-ss",
      "${sourceVideoRangeMs.first}ms",
      "-t",
      "${sourceVideoRangeMs.last - sourceVideoRangeMs.first}ms",
      "-i",
      srcVideoPath,
      "-filter_complex",
      "scale=$width:-1:flags=lanczos," +
        if (reverse) {
          "split[rsrc][rtmp];[rtmp]trim=start_frame=1:end_frame=29,setpts=PTS-STARTPTS,reverse[reversed];[rsrc][reversed]concat,"
        } else {
          ""
        } +
        "fps=$fps" +
        if (useDithering) {
          ",split[psrc0][psrc1];[psrc0]palettegen[palette];[psrc1][palette]paletteuse"
        } else {
          ""
        },
      if (overwrite) {
        "-y"
      } else {
        "-n"
      },
      destFile.absolutePath
    )

    /**
     * Without overwrite, -n makes ffmpeg refuse an existing file instead of asking on stdin.
     */
    val cmdWithoutNulls = cmd.filterNotNull().toTypedArray()
    val process = runner.execute(cmdWithoutNulls)
    // stderr is read to its end before the wait, so a full pipe cannot stop the tool.
    val error = process.errorStream.reader().readText()
    when (process.waitFor()) {
      0 -> result = true
      else -> {
        Log.e(TAG, "ERROR $error")
        // A failed run deletes destFile so no partial gif remains.
        destFile.delete()
      }
    }

    val now = SystemClock.elapsedRealtime()
    Log.d(TAG, "Gif exported in ${now - gifMakingTimer} ms")

    return result
  }

  companion object {

    private const val TAG = "GifMaker"
  }
}
