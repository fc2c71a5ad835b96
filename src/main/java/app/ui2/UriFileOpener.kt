/*
 * Forwards to this package's Context extensions. open and openFileDescriptor both open the uri
 * read-only and return null on failure, and findResourceId looks up a resource id.
 */
package app.ui2

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor

object UriFileOpener {

    fun open(context: Context, uri: Uri): ParcelFileDescriptor? = context.openFileDescriptor(uri)

    fun openFileDescriptor(context: Context, uri: Uri): ParcelFileDescriptor? = context.openFileDescriptor(uri)

    fun findResourceId(context: Context, name: String, type: String): Int? = context.findResourceId(name, type)
}
