// Stands in for the remote AR effects catalogue (the effects server), which cannot be had: the
// catalogue is the masks already in the app's effects folder, and nothing else can be downloaded.
package app.alvevo.remote

import androidx.lifecycle.LiveData
import app.alvevo.ServerNotAvailableException
import app.alvevo.local.LocalEffectDataSource
import app.alvevo.manager.ArEffectsResourceManager
import app.alvevo.repository.ArEffectsRepository
import app.result.Result
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class BackendArEffectsRepository(
    private val resourceManager: ArEffectsResourceManager,
    private val ioDispatcher: CoroutineDispatcher,
) : ArEffectsRepository {
    private val effects = LocalEffectDataSource()

    override fun observeEffects(): LiveData<Result<List<ArEffect>>> = effects.observeEffects()

    override suspend fun fetchEffects(): Result<List<ArEffect>> = effects.fetchEffects()

    override suspend fun prepareInitialEffects() = loadEffects()

    override suspend fun getEffectByName(effect: ArEffect): Result<ArEffect> = effects.getEffectByName(effect.name)

    override suspend fun loadEffects() = withContext(ioDispatcher) {
        val folders = resourceManager.getMasksDirectory().listFiles { file -> file.isDirectory }.orEmpty()
        effects.prepareEffects()
        effects.saveEffects(folders.map { dir ->
            ArEffect(dir.name.hashCode(), dir.name, dir.absolutePath, File(dir, "preview.png").absolutePath, null, true, 1001)
        })
    }

    override suspend fun downloadEffect(effect: ArEffect): Result<ArEffect> =
        if (effect.isDownloaded) getEffectByName(effect) else Result.Failure(ServerNotAvailableException())
}
