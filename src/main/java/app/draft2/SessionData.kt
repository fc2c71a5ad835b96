package app.draft2

import app.media.VideoDetails
import java.io.Serializable

/**
 * Immutable session data we could navigate between fragments.
 *
 * This class inherits Serializable interface to navigate between fragments
 * via arguments.
 */
data class SessionData constructor(
	val type: EditorMode,
	val videoRecords: List<VideoDetails>,
	val musicTrack: TrackData?,
) : Serializable
