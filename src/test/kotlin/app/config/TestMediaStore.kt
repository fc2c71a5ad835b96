package app.config

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The device's media store as a phone holds it: one files table (MediaStore's columns) behind the
 * "media" authority, its rows' files opened for reading. Robolectric has no media provider.
 */
class TestMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, " +
                "media_type INTEGER, bucket_display_name TEXT, date_added INTEGER, duration INTEGER, width INTEGER, height INTEGER, artist TEXT, is_music INTEGER)"
        )
        return true
    }

    /** The rows a media store URI names: a collection (file, video, images, audio) and maybe one id. Other apps' audio shows only with the storage permission. */
    private fun where(uri: Uri, selection: String?): String {
        val parts = listOfNotNull(
            when (uri.pathSegments.getOrNull(1)) {
                "video" -> "media_type = ${FileColumns.MEDIA_TYPE_VIDEO}"
                "images" -> "media_type = ${FileColumns.MEDIA_TYPE_IMAGE}"
                "audio" -> if (context!!.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) "media_type = ${FileColumns.MEDIA_TYPE_AUDIO}" else "0"
                else -> null
            },
            uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" },
            selection?.takeIf { it.isNotBlank() }?.let { "($it)" },
        )
        return parts.joinToString(" AND ")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("files", projection, where(uri, selection).ifEmpty { null }, args, null, null, sort)

    override fun getType(uri: Uri): String? = ContentUris.parseId(uri).takeIf { it >= 0 }?.let { id ->
        db.rawQuery("SELECT mime_type FROM files WHERE _id = ?", arrayOf("$id")).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /** As the phone's media store does, a new row is announced under the files collection too. */
    override fun insert(uri: Uri, values: ContentValues?): Uri = db.insert("files", null, values).let { id ->
        context!!.contentResolver.notifyChange(MediaStore.Files.getContentUri("external", id), null)
        ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("files", where(uri, selection), args)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("files", values, where(uri, selection), args)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = db.rawQuery("SELECT _data FROM files WHERE _id = ?", arrayOf("${ContentUris.parseId(uri)}")).use { it.moveToFirst(); it.getString(0) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        /** Puts the media store in place and the device's H.264 decoder in its codec list. */
        fun install() {
            Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
            val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
            val level = MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                this.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.decoder").setIsEncoder(false).setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(false)
                        .setProfileLevels(arrayOf(level)).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
                ).build()
            )
        }

        /** Runs Debian's ffmpeg; fails the test when it fails. */
        fun ffmpeg(vararg args: String) {
            val process = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "ffmpeg ${args.joinToString(" ")}: $out" }
        }

        /** A test-pattern H.264 video with sound, [seconds] long. */
        fun makeVideo(dir: File, name: String, seconds: Int): File = File(dir, "$name.mp4").also {
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=$seconds", "-f", "lavfi", "-i", "sine=duration=$seconds",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac", "-shortest", it.path)
        }

        fun makePicture(dir: File, name: String): File = File(dir, "$name.jpg").also {
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x480", "-frames:v", "1", it.path)
        }

        /**
         * Adds [file] to the media store as the phone's scanner would: a video or a song with its length, or a
         * picture. The video's track also goes to Android's MediaExtractor, which Robolectric does
         * not read from files.
         */
        fun insert(file: File, mime: String, durationMs: Long = 0, album: String = "Camera"): Uri {
            val video = mime.startsWith("video/")
            val audio = mime.startsWith("audio/")
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, file.absolutePath)
                put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                put(MediaStore.MediaColumns.TITLE, file.nameWithoutExtension)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(FileColumns.MEDIA_TYPE, if (video) FileColumns.MEDIA_TYPE_VIDEO else if (audio) FileColumns.MEDIA_TYPE_AUDIO else FileColumns.MEDIA_TYPE_IMAGE)
                put(MediaStore.Audio.AudioColumns.IS_MUSIC, if (audio) 1 else 0)
                put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, album)
                put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                put(MediaStore.MediaColumns.DURATION, durationMs)
                put(MediaStore.MediaColumns.WIDTH, 320)
                put(MediaStore.MediaColumns.HEIGHT, 240)
            }
            val context = RuntimeEnvironment.getApplication()
            val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else if (audio) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val uri = context.contentResolver.insert(collection, values)!!
            if (video) {
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240)
                format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000)
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, file.readBytes())
            }
            return uri
        }
    }
}

/** A whole GIF: its header, and its trailer byte last (ffmpeg writes it in the background). */
fun File.isGif() = exists() && readBytes().let { it.size > 6 && String(it, 0, 6) == "GIF89a" && it.last() == 0x3B.toByte() }
