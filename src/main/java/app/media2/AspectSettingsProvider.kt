/*
 * Supplies a fixed list of five editor aspect settings, Original, _16_9, _9_16, _4_3 and _4_5, and
 * provide() packages that list with its first entry, Original, as the default.
 */
package app.media2

import app.aspects.AspectsProvider
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.ve.data.aspect.AspectSettings

class AspectSettingsProvider : AspectsProvider {

    private var aspectSettings = listOf(
        EditorAspectSettings.Original(),
        EditorAspectSettings._16_9,
        EditorAspectSettings._9_16,
        EditorAspectSettings._4_3,
        EditorAspectSettings._4_5,
    )

    override fun getAspects(): List<AspectSettings> = aspectSettings

    override fun provide(): AspectsProvider.AspectsData =
        AspectsProvider.AspectsData(aspects = getAspects(), defaultSettings = getAspects().first())
}
