/*
 * Returns the camera and audio recording permissions in a new array on each call.
 */
package app.util

import android.Manifest

fun getCameraPermissions(): Array<String> = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
