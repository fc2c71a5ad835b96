package app.alvevo.repository

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The AR effects catalogue of the app: the calls go to the catalogue source, which runs its own
 * loading on the IO dispatcher; the source's initial effects are prepared there once it is made.
 */
class ArEffectsRepositoryImpl(source: ArEffectsRepository, ioDispatcher: CoroutineDispatcher) : ArEffectsRepository by source {
    init {
        CoroutineScope(ioDispatcher).launch { source.prepareInitialEffects() }
    }
}
