/*
 * Turns content and file URIs into filesystem paths and display names. getFilePath first reads the
 * DATA column through the URI itself. If that yields nothing, it decodes document URIs from the
 * external storage, downloads and media providers, mapping each document id to a path or to a
 * MediaStore row. getDataColumnValue closes every cursor it reads and yields null for empty
 * results.
 */
package app.ui2

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil
import androidx.core.net.toFile

/**
 * Null and Uri.EMPTY both count as empty; isEmptyUri is the exact opposite.
 */
val Uri?.isNonEmptyUri
    get() =
        this != null && this != Uri.EMPTY

val Uri?.isEmptyUri
    get() =
        this == null || this == Uri.EMPTY

// Resolves a file path for document URIs of the external storage, downloads and media providers.
private fun Uri.getDocumentPathType(context: Context): String? {
    if (!DocumentsContract.isDocumentUri(context, this)) return null
    if (isExternalStorageDocument) {
        val docId = DocumentsContract.getDocumentId(this)
        // Document ids are split at the colon into a volume and a relative path; for example,
        // "primary:DCIM/a.jpg" becomes "<external storage>/DCIM/a.jpg".
        val valSplit = docId.split(":")
        if (valSplit.size < 2) return null
        val valPartId = valSplit[0]
        if (valPartId.equals("primary", true)) {
            return Environment.getExternalStorageDirectory().toString() + "/" + valSplit[1]
        } else {
            var otherPath: String
            val pathArray = context.externalMediaDirs
            for (path in pathArray) {
                otherPath = path.absolutePath
                if (otherPath.contains(valPartId)) {
                    // A secondary volume root is the media dir cut before "Android", e.g.
                    // "/storage/X/Android/media/p" gives "/storage/X/". The first match is
                    // taken, and no match gives null.
                    otherPath = otherPath.substring(0, otherPath.indexOf("Android"))
                    otherPath += valSplit[1]
                    return otherPath
                }
            }
            return null
        }
    } else if (isDownloadsDocument) {
        // The id is tried as a numeric row id under each downloads table in turn. A non-numeric id
        // or a failing query is logged, and the next table is tried. The first table whose query
        // succeeds returns its value, even when that value is null.
        val id = DocumentsContract.getDocumentId(this)
        val contentUris = listOf(
            "content://downloads/public_downloads",
            "content://downloads/my_downloads",
            "content://downloads/all_downloads"
        )
        for (contentUri in contentUris) {
            try {
                val uri: Uri = Uri.parse(contentUri)
                val contentUri1: Uri = ContentUris.withAppendedId(uri, id.toLong())
                return queryDataColumn(context, contentUri1).getDataColumnValue()
            } catch (e: Throwable) {
                Log.d("getContentUriFilePath", "Exception path $contentUri $e")
            }
        }
    } else if (isMediaDocument) {
        val docId = DocumentsContract.getDocumentId(this)
        val valSplit = docId.split(":")
        if (valSplit.size < 2) return null
        val valPartId = valSplit[0]
        // Only image, video and audio ids map to a MediaStore table; any other kind gives null.
        val valDataUri = when (valPartId) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> null
        }
        valDataUri ?: return null
        // The part after the colon is the row id within that table.
        val selection = "_id=?"
        val selectionArgs = arrayOf(valSplit[1])
        return context.contentResolver
            .query(valDataUri, arrayOf(MediaStore.Images.Media.DATA), selection, selectionArgs, null)
            .getDataColumnValue()
    }
    return null
}

/**
 * There is no selection, so the caller reads the first row the provider returns.
 */
private fun queryDataColumn(context: Context, valContentUri: Uri): Cursor? =
    context.contentResolver.query(
        valContentUri,
        arrayOf(MediaStore.MediaColumns.DATA),
        null,
        null,
        null
    )

/**
 * Returns the DATA value of the first row. It gives null for a null cursor, no rows, a missing
 * column or an SQL NULL.
 */
private fun Cursor?.getDataColumnValue(): String? {
    var value: String? = null
    this?.use {
        if (it.moveToFirst()) {
            val columnIndex = it.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)
            if (columnIndex >= 0) {
                if (!it.isNull(columnIndex)) {
                    value = it.getString(columnIndex)
                }
            } else {
                Log.w("getFilePath", "Invalid column index = $columnIndex")
            }
        }
    }
    return value
}

/**
 * Uri.EMPTY and schemes other than content and file give null. A SecurityException is logged and
 * also gives null; other exceptions propagate.
 */
fun Uri.getFilePath(context: Context) =
    if (this == Uri.EMPTY) {
        null
    } else {
        try {
            when (scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    // The URI is decoded as a document only when the direct DATA query yields
                    // nothing.
                    queryDataColumn(context, this).getDataColumnValue() ?: getDocumentPathType(context)
                }

                ContentResolver.SCHEME_FILE -> toFile().absolutePath
                else -> null
            }
        } catch (e: SecurityException) {
            Log.e("getFilePath", "Permissions error", e)
            null
        }
    }

/**
 * Content URIs give the TITLE of the first row, or null when there is no row, no value or no
 * cursor. File URIs give the file name without its extension.
 */
fun Uri.getDisplayName(context: Context) =
    when (scheme) {
        ContentResolver.SCHEME_CONTENT ->
            context.contentResolver.query(this, arrayOf(MediaStore.MediaColumns.TITLE), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) {
                    it.getString(0)
                } else {
                    null
                }
            }

        ContentResolver.SCHEME_FILE -> toFile().nameWithoutExtension
        else -> null
    }

/**
 * These classify the URI by its string form through URLUtil.
 */
val Uri.isFileUrl get() = URLUtil.isFileUrl(toString())
val Uri.isNetworkUrl get() = URLUtil.isNetworkUrl(toString())
val Uri.isContentUrl get() = URLUtil.isContentUrl(toString())

/**
 * These match the authorities of the system downloads, media and external storage document
 * providers.
 */
val Uri.isDownloadsDocument get() = authority == "com.android.providers.downloads.documents"
val Uri.isMediaDocument get() = authority == "com.android.providers.media.documents"
val Uri.isExternalStorageDocument get() = authority == "com.android.externalstorage.documents"
