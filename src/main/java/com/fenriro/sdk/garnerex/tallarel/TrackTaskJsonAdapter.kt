/*
 * Converts TrackTask objects to and from a JSON object with the keys task_id, task_status_code,
 * task_status_text and download_link, using Moshi's streaming reader and writer. fromJson matches
 * each key by its index in options and stores the decoded value in a local. It builds TrackTask
 * only after the whole object is read, so key order in the input does not matter. toJson writes
 * the four keys in a fixed order through the same string and int adapters.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TrackTaskJsonAdapter(
	moshi: Moshi
) : JsonAdapter<TrackTask>() {
	/**
	 * The index order here is what the when branches in fromJson match on (0 is task_id, 3 is
	 * download_link), so reordering these names would send values to the wrong fields.
	 */
	private val options: Options = Options.of("task_id", "task_status_code",
			"task_status_text", "download_link")

	/**
	 * One String adapter serves taskId, statusName and url.
	 */
	private val stringAdapter: JsonAdapter<String> =
			moshi.adapter(String::class.java, emptySet(), "taskId")

	private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!,
			emptySet(), "statusCode")

	override fun fromJson(reader: JsonReader): TrackTask {
		// The locals start as null so that a key absent from the input can be told apart from one
		// that was read; the missingProperty checks after the loop depend on that.
		var taskId: String? = null
		var statusCode: Int? = null
		var statusName: String? = null
		var url: String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			// selectName returns the matching option's index, or -1 for any other key.
			when (reader.selectName(options)) {
				// An explicit JSON null for a known key throws at once. A repeated key overwrites
				// the earlier value.
				0 -> taskId = stringAdapter.fromJson(reader) ?:
						throw Util.unexpectedNull("taskId", "task_id", reader)
				1 -> statusCode = intAdapter.fromJson(reader) ?:
						throw Util.unexpectedNull("statusCode", "task_status_code", reader)
				2 -> statusName = stringAdapter.fromJson(reader) ?:
						throw Util.unexpectedNull("statusName", "task_status_text", reader)
				3 -> url = stringAdapter.fromJson(reader) ?:
						throw Util.unexpectedNull("url", "download_link", reader)
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// All four fields are required: for
		// {"task_id":"a","task_status_code":2,"task_status_text":"ok"} the loop finishes and the
		// url check throws, because download_link never appeared.
		return TrackTask(
				taskId = taskId ?: throw Util.missingProperty("taskId", "task_id", reader),
				statusCode = statusCode ?: throw Util.missingProperty("statusCode", "task_status_code", reader),
				statusName = statusName ?: throw Util.missingProperty("statusName", "task_status_text", reader),
				url = url ?: throw Util.missingProperty("url", "download_link", reader)
		)
	}

	override fun toJson(writer: JsonWriter, value: TrackTask?) {
		// Null is refused here; a caller that needs to write JSON null must wrap the adapter as
		// the message says.
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("task_id")
		stringAdapter.toJson(writer, value.taskId)
		writer.name("task_status_code")
		intAdapter.toJson(writer, value.statusCode)
		writer.name("task_status_text")
		stringAdapter.toJson(writer, value.statusName)
		writer.name("download_link")
		stringAdapter.toJson(writer, value.url)
		writer.endObject()
	}

	/**
	 * A capacity of 31 fits the result exactly: 21 characters for "GeneratedJsonAdapter(", 9 for
	 * "TrackTask" and 1 for ")".
	 */
	override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("TrackTask").append(')')
    }
}
