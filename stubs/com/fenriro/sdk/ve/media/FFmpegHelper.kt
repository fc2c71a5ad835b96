// Stand-in for the engine SDK's FFmpeg helper: a path the native reader can open for a content or file URI.
package com.fenriro.sdk.ve.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object FFmpegHelper {
    @JvmStatic
    fun getSafPathForRead(context: Context, uri: Uri): String? = when (uri.scheme) {
        null, ContentResolver.SCHEME_FILE -> uri.path
        else -> dataPath(context, uri) ?: context.contentResolver.openFileDescriptor(uri, "r")?.let { "/proc/self/fd/${it.detachFd()}" }
    }

    /** The file a media store row names (its DATA column), when this process can read it. */
    private fun dataPath(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0)?.takeIf { path -> File(path).canRead() } else null
        }
    }.getOrNull()
}
