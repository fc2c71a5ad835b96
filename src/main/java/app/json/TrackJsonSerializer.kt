/*
 * Serializes a camera track's id, title, artist, URI and time bounds to JSON and rebuilds the
 * track from it. The times are written as strings under "fromMS" and "toMs". fromJson reads them
 * with optLong, which also accepts numeric strings, so a written "1500" reads back as 1500.
 */
package app.json

import android.net.Uri
import app.effects.media.SerializableCameraTrackParams
import org.json.JSONObject
import app.ui2.getStringOrNull
import java.util.UUID

object TrackJsonSerializer {

    fun toJson(trackData: SerializableCameraTrackParams): JSONObject {
        val json = mapOf(
            "id" to trackData.id.toString(),
            "title" to trackData.title,
            "artist" to trackData.artist,
            "localUri" to trackData.localUri.toString(),
            "fromMS" to trackData.fromMs.toString(),
            "toMs" to trackData.toMs.toString(),
        )
        return JSONObject(json)
    }

    fun fromJson(jsonObject: JSONObject): SerializableCameraTrackParams? {
        // id, localUri and title are required, so a missing key or a malformed UUID yields null. A
        // missing or unparsable time becomes 0 instead.
        return runCatching {
            SerializableCameraTrackParams(
                id = UUID.fromString(jsonObject.getString("id")),
                localUri= Uri.parse(jsonObject.getString("localUri")),
                title = jsonObject.getString("title"),
                artist = jsonObject.getStringOrNull("artist"),
                fromMs = jsonObject.optLong("fromMS"),
                toMs = jsonObject.optLong("toMs"),
            )
        }.getOrNull()
    }
}
