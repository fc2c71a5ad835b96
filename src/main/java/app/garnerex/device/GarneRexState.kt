package app.garnerex.device

import audio.browser.AudioTrack2

/**
 * Represents the state of the audio browser.
 *
 * @property loadingStatus The loading status of the content.
 * @property contentData The content data to be displayed in the audio browser.
 * @property searchQuery The current search query.
 * @property selectedTrack The track currently selected, if any.
 * @property downloadedTrack The track that has been downloaded, if any.
 * @property lastChosenItem The last item that was chosen, if any.
 * @property isPaused Whether the selected track is paused.
 */
internal data class GarneRexState(
    val loadingStatus: TrackLoadState,
    val contentData: ContentData,
    val searchQuery: String,
    val selectedTrack: AudioTrack2?,
    val downloadedTrack: AudioTrack2?,
    val lastChosenItem: BrowserItem?,
    val isPaused: Boolean = false,
)
