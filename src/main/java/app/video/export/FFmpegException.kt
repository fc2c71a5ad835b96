/*
 * Raised by FFmpegRunner when the ffmpeg process cannot be started.
 */
package app.video.export

class FFmpegException(
  errorMessage: String,
  errorCause: Throwable?
) : Exception(errorMessage, errorCause)
