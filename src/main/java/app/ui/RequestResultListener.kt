/*
 * Receives the track data of a request, which may be null.
 */
package app.ui

import app.draft2.TrackData

interface RequestResultListener {
  fun onRequestResult(trackData: TrackData?)
}
