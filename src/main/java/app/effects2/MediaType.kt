/*
 * Classifies media as video, picture or audio by matching an extension against each type's known
 * formats, checked in that order. fromMimeType first converts the MIME type to an extension. If no
 * set matches, it looks up the raw MIME string in the video set, which holds video/avc and
 * video/hevc. fromFileName lowercases the file's extension before matching.
 */
package app.effects2

import app.ui2.mimeTypeToExtension
import java.io.File
import java.util.Locale

/**
 * Типы файлов, обрабатываемые SDK.
 */
enum class MediaType(val supportedFormats: Set<String>) {
    VIDEO(setOf("mp4", "mov", "video/avc", "video/hevc")),
    PICTURE(setOf("jpg", "gif", "heic", "raf", "nef", "cr2", "jpeg", "png", "bmp")),
    AUDIO(setOf("mp3", "aac", "wav", "ogg", "m4a", "flac")),
    UNKNOWN(setOf());

    companion object {

        /**
         * Метод определяет тип файла по [mimeType] на основании ранее
         * известных [MediaType.supportedFormats]
         */
        fun fromMimeType(mimeType: String): MediaType {
            val extension = mimeTypeToExtension(mimeType)
            val mediaType = when {
                VIDEO.supportedFormats.contains(extension) -> VIDEO
                PICTURE.supportedFormats.contains(extension) -> PICTURE
                AUDIO.supportedFormats.contains(extension) -> AUDIO
                else -> UNKNOWN
            }

            // если расширение не удалось определить по mimeType, пытаемся распознать тип файла по
            // расширению напрямую из строки
            return if (mediaType == UNKNOWN) {
                when {
                    // Only video is retried. For example, video/hevc matches here when its
                    // converted extension matches no set.
                    VIDEO.supportedFormats.contains(mimeType) -> VIDEO
                    else -> UNKNOWN
                }
            } else {
                mediaType
            }
        }

        fun fromFileName(fileName: String): MediaType {
            // Takes the text after the last dot in the name, so a name without a dot yields
            // UNKNOWN.
            val extension = File(fileName).extension.lowercase(Locale.ENGLISH)
            return when {
                VIDEO.supportedFormats.contains(extension) -> VIDEO
                PICTURE.supportedFormats.contains(extension) -> PICTURE
                AUDIO.supportedFormats.contains(extension) -> AUDIO
                else -> UNKNOWN
            }
        }
    }
}
