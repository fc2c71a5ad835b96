package app.video

import com.fenriro.sdk.core.effects.EffectParams
import com.fenriro.sdk.core.effects.EffectProcessor

class EffectPathsLoader : EffectProcessor {

    override suspend fun process(
        params: EffectParams,
        shouldContinueProcessing: () -> Boolean
    ): List<String> {
        // Always yields an empty list; shouldContinueProcessing is never called.
        return emptyList()
    }
}
