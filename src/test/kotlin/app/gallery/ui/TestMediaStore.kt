package app.gallery.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Robolectric has no media provider: this one keeps the device's MediaStore rows in one table
 * (images and videos told apart by media_type) and opens the file a row names, as a device's would.
 */
class TestMediaStore : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, " +
                "bucket_display_name TEXT, width INTEGER, height INTEGER, duration TEXT, date_added INTEGER, media_type INTEGER)"
        )
        return true
    }

    private fun mediaType(uri: Uri) = when (uri.pathSegments.getOrNull(1)) {
        "images" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        "video" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        else -> null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val where = listOfNotNull(
            selection?.let { "($it)" },
            mediaType(uri)?.let { "media_type=$it" },
            uri.lastPathSegment?.toLongOrNull()?.let { "_id=$it" },
        ).joinToString(" AND ").ifEmpty { null }
        return db.query("files", projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put("media_type", mediaType(uri)) }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        query(uri, arrayOf("_data"), null, null, null).use { if (it.moveToFirst()) File(it.getString(0)) else null }
            ?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun install() {
            Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** Writes a JPEG picture and adds it to the store as the camera would; returns its content URI. */
        fun insertPicture(name: String, album: String = "Camera"): Uri {
            val context = RuntimeEnvironment.getApplication()
            val file = File(context.filesDir, "$name.jpg")
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
            return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("_data", file.path)
                put("_display_name", file.name)
                put("mime_type", "image/jpeg")
                put("bucket_display_name", album)
                put("width", 64)
                put("height", 48)
                put("date_added", System.currentTimeMillis() / 1000)
            })!!
        }
    }
}
