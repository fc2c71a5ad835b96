/*
 * Copies a track's id, title, uri, subtitle and time range into a TrackData record.
 */
package download.track

import audio.browser.AudioTrack2
import app.draft2.TrackData

fun AudioTrack2.toRecord() = TrackData(id, title, uri, subtitle, fromMs, toMs)
