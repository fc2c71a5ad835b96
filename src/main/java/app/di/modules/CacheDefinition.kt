package app.di.modules

import app.captions3.CaptionGrouper

internal class CacheDefinition private constructor() : Function2<iu.a_2, fu.a_2, CaptionGrouper> {
    /**
     * Needs no dependencies; each call makes a new CaptionGrouper.
     */
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): CaptionGrouper {
        return CaptionGrouper()
    }

    companion object {
        val INSTANCE = CacheDefinition()
    }
}
