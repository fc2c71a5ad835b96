/*
 * Analytics event listing the names of external effects.
 */
package app.export3

import analytics.Event

data class ExternalEffectNames(val names: List<String>) : Event
