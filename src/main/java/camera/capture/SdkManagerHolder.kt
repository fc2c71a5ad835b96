/*
 * Lazily builds one SdkManager through a_2.J and caches it; clear() releases it with the effect
 * player, so the next provide() builds a fresh one.
 */
package camera.capture

import android.content.Context
import android.util.Log
import app.effects2.EffectPlayerHolder
import com.fenriro.android.sdk.camera.a_2
import pip.PipProvider

class SdkManagerHolder(
    private val context: Context,
    private val effectPlayerProvider: EffectPlayerHolder,
    private val pipProvider: PipProvider
) : SdkManagerProvider {
    private var sdkManager: SdkManager? = null

    override fun provide(): SdkManager {
        return sdkManager ?: createSdkManager().also {
            sdkManager = it
        }
    }

    private fun createSdkManager(): a_2 {
        return a_2.J(context, effectPlayerProvider, pipProvider).also {
            Log.d("testing","createSdkManager")
        }
    }

    override fun clear() {
        sdkManager?.release()
        // The effect player is released even when no manager was ever created.
        effectPlayerProvider.release()
        sdkManager = null
        Log.d("testing","release sdkManager")
    }
}
