/*
 * Stored timed effect: drawable class name, start, length, a type code and optional extra info.
 */
package com.fenriro.sdk.veui.domain

data class SerializableTimedEffectParams(
    val drawableClassName: String,
    val startOnTimelineMs: Long,
    val effectDurationMs: Long,
    val type: Int,
    val additionalInfo: String?,
) : SerializableEffectParams
