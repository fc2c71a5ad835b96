/*
 * Lists the three media kinds: image, video and audio.
 */
package media.asset

enum class MediaType {
    Image,
    Video,
    Audio
}
