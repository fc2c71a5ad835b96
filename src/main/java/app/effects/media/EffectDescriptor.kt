package app.effects.media

import com.fenriro.sdk.core.effects.b_2

class EffectDescriptor internal constructor(override val effectInfo: b_2) : BaseEffectProvider() {

    /**
     * Computed once on first access and shared by all lifecycle callbacks.
     */
    private val cachedTags by lazy(LazyThreadSafetyMode.NONE) {
        listOf("runScan()")
    }

    /**
     * All three callbacks return the same list instance, built on the first call.
     */
    override fun onActivate(params: BackgroundSource) = cachedTags

    override fun onResume(params: BackgroundSource) = cachedTags

    override fun onPause(params: BackgroundSource) = cachedTags

    companion object
}
