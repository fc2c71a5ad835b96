package app.alvevo.repository

import androidx.lifecycle.LiveData
import app.result.Result
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The AR effects catalogue of the app: the calls go to the catalogue source and run on the IO
 * dispatcher.
 */
class ArEffectsRepositoryImpl(
    private val source: ArEffectsRepository,
    private val ioDispatcher: CoroutineDispatcher,
) : ArEffectsRepository {

    override fun observeEffects(): LiveData<Result<List<ArEffect>>> = source.observeEffects()

    override suspend fun fetchEffects(): Result<List<ArEffect>> =
        withContext(ioDispatcher) { source.fetchEffects() }

    override suspend fun prepareInitialEffects() = withContext(ioDispatcher) { source.prepareInitialEffects() }

    override suspend fun getEffectByName(effect: ArEffect): Result<ArEffect> =
        withContext(ioDispatcher) { source.getEffectByName(effect) }

    override suspend fun loadEffects() = withContext(ioDispatcher) { source.loadEffects() }

    override suspend fun downloadEffect(effect: ArEffect): Result<ArEffect> =
        withContext(ioDispatcher) { source.downloadEffect(effect) }
}
