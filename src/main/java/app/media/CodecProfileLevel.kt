/*
 * Adds a format() extension that prints a codec profile-level pair as its two raw integer values,
 * without mapping them to names.
 */
package app.media

import android.media.MediaCodecInfo

fun MediaCodecInfo.CodecProfileLevel.format() = formatProfileLevel(this)

private fun formatProfileLevel(profileLevel: MediaCodecInfo.CodecProfileLevel) =
    "(profile: ${profileLevel.profile}; level : ${profileLevel.level}])"
