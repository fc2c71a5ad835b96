/*
 * Validates video lengths with a photo count; reports a millisecond limit.
 */
package app.config

interface FeatureDurationConfigProvider {
    fun isDurationValid(videoDurationsMs: List<Long>, photosCount: Int): Boolean

    fun getDurationLimitMs(): Long
}
