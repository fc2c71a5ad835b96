// Stand-in for the engine SDK's FFmpeg helper: a path the native reader can open for a content or file URI.
package com.fenriro.sdk.ve.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

object FFmpegHelper {
    @JvmStatic
    fun getSafPathForRead(context: Context, uri: Uri): String? = when (uri.scheme) {
        null, ContentResolver.SCHEME_FILE -> uri.path
        else -> context.contentResolver.openFileDescriptor(uri, "r")?.let { "/proc/self/fd/${it.detachFd()}" }
    }
}
