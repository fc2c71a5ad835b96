/*
 * Base for equalizer effects whose construction throws IllegalArgumentException unless the license
 * enables the effect ID registered for the concrete subclass.
 */
package com.fenriro.sdk.effects.ve.equalizer

import com.fenriro.sdk.core.effects.EqualizerEffect
import app.config.LicenseController
import effects.EffectRegistry

abstract class BaseEqualizerEffect : EqualizerEffect {
    init {
        require(LicenseController.isEffectEnabled(EffectRegistry.getEffectIdForClass(javaClass))) {
            "Not available"
        }
    }

    /**
     * Filter graph applied to the audio.
     */
    abstract override fun getFilterGraph(): String
}
