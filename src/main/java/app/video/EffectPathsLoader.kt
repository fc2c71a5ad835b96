package app.video

import com.fenriro.sdk.core.effects.u_2
import com.fenriro.sdk.core.effects.v_2

class EffectPathsLoader : v_2 {

    override suspend fun a(
        params: u_2,
        shouldContinueProcessing: () -> Boolean
    ): List<String>? {
        // Always yields null; shouldContinueProcessing is never called.
        return null
    }
}
