package app.video.export

import android.util.Log
import java.io.File

/**
 * Class represents instrument to extract audio from video files
 */
class AudioExtractor(
  private val runner: FFmpegRunner
) {

  /**
   * Values are passed to ffmpeg verbatim, so they must already be in an ffmpeg time format such as
   * hh:mm:ss.xxx or seconds.
   */
  data class Range(
    val start: String,
    val duration: String
  )

  /**
   * bitrateKbs is emitted as the "-ab" value, e.g. 64 becomes "64k".
   */
  data class Params(
    val bitrateKbs: Int = 64
  )

  companion object

  /**
   * Extract audio from the [videoFilePath] video file. Extracted audio will be placed to the file
   * with [audioDest] path
   *
   * @param audioDest destination path for audio
   * @param videoFilePath file path to video
   * @param range time range in format hh:mm:ss[.xxx] or in seconds
   * @param params audio parameters
   *
   * @return true if audio file was extracted successfully and false otherwise
   */
  fun extractAudio(
    audioDest: File,
    videoFilePath: String,
    range: Range,
    params: Params
  ): Boolean {
    // Because -ss and -t follow -i, they apply to the output; "0:a" keeps only the audio streams
    // of the first input.
    val cmd = arrayOf(
      "-i",
      videoFilePath,
      "-ss",
      range.start,
      "-t",
      range.duration,
      "-map",
      "0:a",
      "-ab",
      "${params.bitrateKbs}k",
      "-c",
      "copy",
      audioDest.absolutePath
    )

    // Returns false when FFmpegRunner throws FFmpegException or ffmpeg fails; true once the file is written.
    // Each run's stderr is read to its end before the wait, so a full pipe cannot stop the tool.
    try {
      if (runner.execute(cmd).apply { errorStream.readBytes() }.waitFor() != 0) return false
    } catch (ffmpegEx: FFmpegException) {
      Log.w("ExtractAudioProcessor", "Cannot extract audio file", ffmpegEx)
      return false
    }
    return true
  }

  /**
   * Create audio file with silence
   *
   * @param audioDest destination path for audio
   * @param range time range in format hh:mm:ss[.xxx] or in seconds
   * @param params audio parameters
   *
   * @return true if audio file was created successfully and false otherwise
   */
  fun createSilence(
    audioDest: File,
    range: Range,
    params: Params
  ): Boolean {
    // anullsrc generates endless silence at 48000 Hz; -t bounds it to range.duration, and
    // range.start is not used.
    val cmd = arrayOf(
      "-f",
      "lavfi",
      "-i",
      "anullsrc=sample_rate=48000",
      "-t",
      range.duration,
      "-ab",
      "${params.bitrateKbs}k",
      audioDest.absolutePath
    )

    try {
      if (runner.execute(cmd).apply { errorStream.readBytes() }.waitFor() != 0) return false
    } catch (ffmpegEx: FFmpegException) {
      Log.w("ExtractAudioProcessor", "Cannot create silence audio file", ffmpegEx)
      return false
    }
    return true
  }

  /**
   * Combines multiple audio files located at [audioSourcePaths] into one audio file [destFile].
   * Files [audioSourcePaths] are used in the same order as in the list.
   *
   * @param destFile file with combined audio
   * @param audioSourcePaths paths to files with audio
   *
   * @return true if audio file was created successfully and false otherwise
   */
  fun concatAudio(destFile: File, audioSourcePaths: List<String>, params: Params): Boolean {
    // ffmpeg -i in1.m4a -i in2.m4a -filter_complex "[0:a][1:a]concat=n=2:v=0:a=1"
    val cmd = mutableListOf<String>()
    val audioFilesCount = audioSourcePaths.size
    audioSourcePaths.forEach { audioPath ->
      cmd.add("-i")
      cmd.add(audioPath)
    }

    // One label per input, e.g. three files give "[0:a][1:a][2:a]concat=n=3:v=0:a=1": one audio
    // output, no video.
    val inputs = (0 until audioFilesCount).map { index ->
      "[$index:a]"    // [0:a][1:a]
    }.joinToString(separator = "")

    cmd.add("-filter_complex")
    cmd.add("$inputs" + "concat=n=$audioFilesCount:v=0:a=1")

    // Audio bitrate
    cmd.add("-ab")
    cmd.add("${params.bitrateKbs}k")

    // Audio destination
    cmd.add(destFile.absolutePath)

    try {
      if (runner.execute(cmd.toTypedArray()).apply { errorStream.readBytes() }.waitFor() != 0) return false
    } catch (ffmpegEx: FFmpegException) {
      Log.w("ExtractAudioProcessor", "Cannot combine audio files", ffmpegEx)
      return false
    }
    return true
  }
}
