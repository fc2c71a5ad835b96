/*
 * True only for uris with the file scheme; content uris give false.
 */
package app.ext

import android.content.ContentResolver
import android.net.Uri

fun Uri.isLocalFile(): Boolean = scheme == ContentResolver.SCHEME_FILE
