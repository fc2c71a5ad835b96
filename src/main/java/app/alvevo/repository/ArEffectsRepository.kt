/*
 * Contract for the effects catalogue: a live list, one-shot fetches, initial preparation, lookup
 * by name, loading, and downloading a single effect.
 */
package app.alvevo.repository

import androidx.lifecycle.LiveData
import app.result.Result
import com.fenriro.sdk.alvevo.data.source.model.ArEffect

interface ArEffectsRepository {
    fun observeEffects(): LiveData<Result<List<ArEffect>>>
    suspend fun fetchEffects(): Result<List<ArEffect>>
    suspend fun prepareInitialEffects()
    suspend fun getEffectByName(effect: ArEffect): Result<ArEffect>
    suspend fun loadEffects()
    suspend fun downloadEffect(effect: ArEffect): Result<ArEffect>
}
