/*
 * Holds the timed effects for an auto cut, an empty list by default.
 */
package com.fenriro.sdk.veui.domain

data class SerializableAutoCutEffectsParams(val effects: List<SerializableTimedEffectParams> = emptyList())
