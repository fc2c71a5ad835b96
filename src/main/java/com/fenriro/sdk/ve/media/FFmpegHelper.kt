package com.fenriro.sdk.ve.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

object FFmpegHelper {
    /** A path native code can open: the file path, or the descriptor of a content URI. */
    @JvmStatic
    fun getSafPathForRead(context: Context, uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.openFileDescriptor(uri, "r")?.let { "/proc/self/fd/${it.detachFd()}" }
        } else uri.path
}
