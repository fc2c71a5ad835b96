/*
 * Creates effect providers and tracks the background ones so release can free them together; it
 * also gates the effect named Background on the license.
 */
package app.draft

import android.content.Context
import app.config.LicenseController
import app.effects.media.BackgroundEffectProvider
import app.effects.media.BaseEffectProvider
import app.effects.media.EffectProviderFactory
import app.effects.media.ImageConverter
import app.effects.media.SimpleEffectProvider
import app.media.Releasable
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.b_2

/**
 * Gives background-separation effects a [BackgroundEffectProvider] over the effects in
 * [storageEffectsPath], every other effect a [SimpleEffectProvider].
 */
class DraftEffectProvider(
    private val context: Context,
    private val storageEffectsPath: String,
    private val imageConverter: ImageConverter,
) : EffectProviderFactory {

    /**
     * Only BackgroundEffectProvider instances are recorded; SimpleEffectProvider objects are not
     * released here.
     */
    private val created = mutableListOf<Releasable>()

    override fun createProvider(arEffectInfo: b_2): BaseEffectProvider =
        if (arEffectInfo.usesBgSeparation) {
            BackgroundEffectProvider(context, arEffectInfo, storageEffectsPath, imageConverter).also { created += it }
        } else {
            SimpleEffectProvider(arEffectInfo)
        }

    override fun isEffectAvailable(effect: ArEffect): Boolean =
        effect.name != BACKGROUND || LicenseController.license.supportsBgSeparation

    override fun release() {
        // The list is cleared after releasing, so a second release call does not release the same
        // providers again.
        created.forEach { it.release() }
        created.clear()
    }

    private companion object {
        const val BACKGROUND = "Background"
    }
}
