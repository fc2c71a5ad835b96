package app.garnerex.device

import audio.browser.TrackCategory

/**
 * Represents the content data of the audio browser.
 * This sealed class is used to represent the different types of content data.
 */
internal sealed class ContentData {
    /**
     * Represents the case where there is no content to display.
     */
    object EmptyContent : ContentData()

    /**
     * Represents the case where there is a list of categories to display.
     *
     * @property category The category, if any.
     */
    data class Categories(val category: TrackCategory?) : ContentData()

    /**
     * Represents the case where there is a list of tracks to display.
     *
     * @property category The category whose tracks are to be displayed.
     */
    data class Tracks(val category: TrackCategory?) : ContentData()
}
