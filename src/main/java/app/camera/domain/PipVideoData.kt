package app.camera.domain

import pip.PictureInPictureSourceParams

/**
 * The predefined PiP video and its length in milliseconds.
 */
data class PipVideoData(val params: PictureInPictureSourceParams, val duration: Long)
