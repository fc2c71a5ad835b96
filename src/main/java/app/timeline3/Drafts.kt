/*
 * Converts the list of drafts and the index of the current one to JSON and back. A parent is
 * stored only as its creation timestamp, so creation timestamps serve as draft identities.
 * fromJson first rebuilds every draft without a parent and then relinks the parents by timestamp.
 */
package app.timeline3

import android.net.Uri
import android.util.Log
import app.ui2.getLongOrNull
import com.fenriro.sdk.core.Rotation
import org.json.JSONArray
import org.json.JSONObject
import app.draft2.Draft
import java.io.File

class Drafts(val currentIndex: Int, val available: List<Draft>) {
    companion object DraftsJson {
        fun toJson(drafts: Drafts) = JSONObject(
            mapOf(
                "current" to drafts.currentIndex,
                "available" to JSONArray().apply {
                    drafts.available.forEach { put(draftToJson(it)) }
                })
        )

        /**
         * The parent draft is reduced to its creation timestamp, and fromJson resolves it through
         * the other entries of the same array.
         */
        private fun draftToJson(draft: Draft) = JSONObject(
            mapOf(
                "sameDayIndex" to draft.sameDayIndex,
                "preview" to draft.preview.uri.toString(),
                "preview_rotation" to draft.preview.rotation.name,
                "created_at" to draft.creationTimestampMs,
                "dir" to draft.dir.absolutePath,
                "duration" to draft.durationMs,
                "parent" to draft.parent?.creationTimestampMs,
            )
        )

        /**
         * Any exception, such as a missing required key or an unknown rotation name, discards the
         * whole result and yields Drafts(-1, emptyList()).
         */
        fun fromJson(json: JSONObject) = runCatching {
            val ts2draft = linkedMapOf<Long, Draft>()
            with(json.getJSONArray("available")) {
                for (i in 0 until length()) {
                    val obj = getJSONObject(i)
                    val draft = draftFromJson(obj)
                    // A later entry with the same timestamp replaces the earlier one but keeps its
                    // position in the order.
                    ts2draft[draft.creationTimestampMs] = draft
                }

                val parentOf = hashMapOf<Long, Long?>()
                val linked = hashMapOf<Long, Draft>()
                for (i in 0 until length()) {
                    val obj = getJSONObject(i)
                    val draftCreationTimestampMs = obj.getLong("created_at")
                    val parentCreationTimestampMs = obj.getLongOrNull("parent")
                    parentOf[draftCreationTimestampMs] = parentCreationTimestampMs
                }
                // Results are memoized in linked, so each draft is copied once. The seen set stops
                // cycles: for A→B→A, linking A links B, and B's parent A is already seen, so B
                // takes the stored A without recursing. A parent timestamp with no matching draft
                // leaves parent null.
                fun link(ts: Long, seen: Set<Long>): Draft = linked.getOrPut(ts) {
                    ts2draft.getValue(ts).copy(parent = parentOf[ts]?.let { p ->
                        if (p in seen) ts2draft[p] else ts2draft[p]?.let { link(p, seen + p) }
                    })
                }
                ts2draft.keys.toList().forEach { ts2draft[it] = link(it, setOf(it)) }
            }
            Drafts(
                currentIndex = json.getInt("current"),
                available = ts2draft.values.toList(),
            )
        }.getOrDefault(Drafts(-1, emptyList()))

        /**
         * Missing sameDayIndex and duration default to 0 with a warning, and a missing rotation
         * defaults to ROTATION_0. Parent stays null until fromJson links it.
         */
        private fun draftFromJson(json: JSONObject) = Draft(
            sameDayIndex = if (json.has("sameDayIndex")) json.getInt("sameDayIndex")
            else 0.also { Log.w("DraftManager", "Missing property = sameDayIndex. Set default = $it") },
            preview = Draft.Preview(
                uri = Uri.parse(json.getString("preview")),
                rotation = Rotation.valueOf(json.optString("preview_rotation", Rotation.ROTATION_0.name)),
            ),
            creationTimestampMs = json.getLong("created_at"),
            dir = File(json.getString("dir")),
            durationMs = if (json.has("duration")) json.getLong("duration") else
                0L.also { Log.w("DraftManager", "Missing property = duration. Set default = $it") },
            parent = null,
        )
    }
}
