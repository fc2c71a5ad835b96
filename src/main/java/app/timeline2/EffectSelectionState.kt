/*
 * Turns a list of effect items into a selectable list with a background entry at its head, and
 * publishes that list through LiveData. Callers pass a k_2 to markLoading or markChecked.
 * findSelectedEffect maps it to a list entry by filter graph, and buildItems rebuilds the whole
 * list with that entry's state.
 */
package app.timeline2

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.core.effects.f_2
import com.fenriro.sdk.core.effects.g_2
import com.fenriro.sdk.core.effects.k_2
import effectlist.EffectListItem
import effectlist.EffectState
import effects.EffectItem
import app.util.getResourceUri as resourceUriFor

class EffectSelectionState(
    effects: List<EffectItem<k_2>>,
    context: Context,
    private val bgNormalEffectRes: Int
) {
    private val bgNormalEffect = g_2(
        name = "",
        id = 2004,
        icon = context.resourceUriFor(bgNormalEffectRes)
    )

    private val effectList: List<g_2> = effects.map {
        g_2(
            name = context.getString(it.nameRes),
            id = 2004,
            icon = context.resourceUriFor(it.iconRes),
            activator = it,
            colorResource = it.colorRes
        )
    }.let {
        // The background entry is added only when there are real effects, so an empty input stays
        // empty and every list published from it is empty.
        if (it.isNotEmpty()) {
            listOf(bgNormalEffect) + it
        } else {
            it
        }
    }

    private val effectsLiveData = MutableLiveData<List<EffectListItem>>()
    val effects: LiveData<List<EffectListItem>> = effectsLiveData

    /**
     * Returns the first entry whose provided k_2 has an equal filter graph. With no match,
     * including on an empty list, it returns bgNormalEffect.
     */
    private fun findSelectedEffect(selectedEffect: k_2?): g_2 {
        return effectList.find {
            val effectItem = it.f()?.provide() as? k_2
            effectItem?.getFilterGraph() == selectedEffect?.getFilterGraph()
        } ?: bgNormalEffect
    }

    private fun buildItems(
        list: List<g_2>,
        checked: g_2?,
        loading: g_2?
    ): List<EffectListItem> =
        list.map {
            // checked is compared by identity and loading with equals; every other entry is
            // unchecked and Idle.
            EffectListItem(
                f_2(it, it === checked, true),
                when (it) {
                    loading -> EffectState.Loading
                    else -> EffectState.Idle
                }
            )
        }


    fun markLoading(effectItem: k_2?) {
        val loadingEffect = findSelectedEffect(effectItem)
        // setValue must run on the main thread; while the match loads, no entry is checked.
        effectsLiveData.setValue(
            buildItems(effectList, null, loadingEffect)
        )
    }

    fun markChecked(effectItem: k_2?) {
        val effect = findSelectedEffect(effectItem)
        effectsLiveData.setValue(
            buildItems(effectList, effect, null)
        )
    }
}
