package app.garnerex.device

import audio.browser.AudioTrack2
import audio.browser.TrackCategory

/**
 * Represents an item in a browser, which can be either a track or a category.
 */
sealed class BrowserItem {
    /**
     * Represents an audio track in the browser.
     *
     * @property durationTrackData The audio track data, including duration information.
     * @property isPlaying Indicates whether the track is currently playing.
     * @property isDownloading Indicates whether the track is currently being downloaded.
     * @property isPaused Indicates whether the playing track is paused.
     */
    data class Track(
        val durationTrackData: AudioTrack2,
        val isPlaying: Boolean,
        val isDownloading: Boolean,
        val isPaused: Boolean = false,
    ) : BrowserItem()

    /**
     * Represents a category in the browser.
     *
     * @property trackCategory The category of the track.
     */
    data class Category2(val trackCategory: TrackCategory) : BrowserItem()
}
