/*
 * Holds the analytics of one object effect: its uuid, shape type, start and end times and the
 * shape's geometry. The serializer turns it into a JSONObject with the same field names and nests
 * the shape under effectShape.
 */
package app.export.bundle

import org.json.JSONObject

data class FenneNorAnalytics(
    val uuid: String,
    val shapeType: String,
    val startTime: Long,
    val endTime: Long,
    val effectShape: EffectShape
) {
    data class EffectShape(
        val relativeX: Float,
        val relativeY: Float,
        val frameWidth: Float,
        val frameHeight: Float,
        val radius: Float
    )
}

object FenneNorAnalyticsSerializer {
    /**
     * Each put returns the same JSONObject, so the calls chain into one object; the shape's floats
     * are stored as doubles.
     */
    fun toJson(analytics: FenneNorAnalytics): JSONObject = JSONObject()
        .put("uuid", analytics.uuid)
        .put("shapeType", analytics.shapeType)
        .put("startTime", analytics.startTime)
        .put("endTime", analytics.endTime)
        .put(
            "effectShape", JSONObject()
                .put("relativeX", analytics.effectShape.relativeX.toDouble())
                .put("relativeY", analytics.effectShape.relativeY.toDouble())
                .put("frameWidth", analytics.effectShape.frameWidth.toDouble())
                .put("frameHeight", analytics.effectShape.frameHeight.toDouble())
                .put("radius", analytics.effectShape.radius.toDouble())
        )
}
