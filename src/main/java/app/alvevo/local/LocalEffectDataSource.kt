/*
 * Effects sit in an insertion-ordered map, so saving merges by name and replaces same-named
 * entries before it posts a fresh snapshot to observers. Clearing posts nothing, so observers keep
 * the last list until the next save. A lookup returns Success, or a Failure that wraps
 * EffectNotFoundException with the missing name.
 */
package app.alvevo.local

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.alvevo.EffectNotFoundException
import app.result.Result
import com.fenriro.sdk.alvevo.data.source.model.ArEffect

/**
 * The effects on the device, keyed by name; observers get the whole list after each change.
 */
class LocalEffectDataSource {
    private val effects = LinkedHashMap<String, ArEffect>()
    private val effectsLive = MutableLiveData<Result<List<ArEffect>>>()

    fun observeEffects(): LiveData<Result<List<ArEffect>>> = effectsLive

    @Synchronized
    fun fetchEffects(): Result<List<ArEffect>> = Result.Success(effects.values.toList())

    @Synchronized
    fun prepareEffects() = effects.clear()

    @Synchronized
    fun saveEffects(list: List<ArEffect>) {
        list.forEach { effects[it.name] = it }
        effectsLive.postValue(fetchEffects())
    }

    @Synchronized
    fun getEffectByName(name: String): Result<ArEffect> =
        effects[name]?.let { Result.Success(it) } ?: Result.Failure(EffectNotFoundException(name))
}
