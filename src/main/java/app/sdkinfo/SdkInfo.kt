/*
 * Builds a map naming the platform, OS release, API level and device maker and model; a missing
 * release becomes an empty string.
 */
package app.sdkinfo

import android.os.Build

fun buildVideoEditorSdkInfo(): Map<String, String> = mapOf(
    "platform" to "Android",
    "osVersion" to Build.VERSION.RELEASE.orEmpty(),
    "apiLevel" to Build.VERSION.SDK_INT.toString(),
    "device" to "${Build.MANUFACTURER} ${Build.MODEL}"
)
