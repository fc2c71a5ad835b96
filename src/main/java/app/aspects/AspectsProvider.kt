/*
 * Declares a source of aspect settings, returned alone or bundled with one default setting.
 */
package app.aspects

import com.fenriro.sdk.ve.data.aspect.AspectSettings

interface AspectsProvider {

    fun getAspects(): List<AspectSettings>

    fun provide(): AspectsData

    data class AspectsData(
        val aspects: List<AspectSettings>,
        val defaultSettings: AspectSettings
    )
}
