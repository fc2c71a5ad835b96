/*
 * Serves AR effects from the local data source and fills it with the mask and LUT effects bundled
 * as assets. Loading and downloading never touch a network: loading reruns that seeding, and
 * downloading is a lookup by name.
 */
package app.alvevo.repository

import androidx.lifecycle.LiveData
import app.alvevo.AssetEffectsProvider
import app.alvevo.local.LocalEffectDataSource
import app.result.Result
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal class InternalArEffectsRepository(
    private val localDataSource: LocalEffectDataSource,
    private val assetEffectsProvider: AssetEffectsProvider,
    private val ioDispatcher: CoroutineDispatcher,
) : ArEffectsRepository {

    override fun observeEffects(): LiveData<Result<List<ArEffect>>> {
        return localDataSource.observeEffects()
    }

    override suspend fun fetchEffects(): Result<List<ArEffect>> {
        return localDataSource.fetchEffects()
    }

    /**
     * Both asset loads start at once on the IO dispatcher while the local store is prepared. The
     * save waits for both and stores the masks followed by the LUTs.
     */
    override suspend fun prepareInitialEffects(): Unit = withContext(ioDispatcher) {
        val maskDataResult = async { assetEffectsProvider.loadMaskEffects() }
        val lutsDataResult = async { assetEffectsProvider.loadLutsEffects() }
        localDataSource.prepareEffects()
        val masks = maskDataResult.await()
        val luts = lutsDataResult.await()

        localDataSource.saveEffects(masks + luts)
    }

    /**
     * Only the effect's name is used for the lookup.
     */
    override suspend fun getEffectByName(effect: ArEffect): Result<ArEffect> {
        return localDataSource.getEffectByName(effect.name)
    }

    override suspend fun loadEffects() = prepareInitialEffects()

    // Bundled effects are on the device already.
    override suspend fun downloadEffect(effect: ArEffect): Result<ArEffect> = getEffectByName(effect)
}
