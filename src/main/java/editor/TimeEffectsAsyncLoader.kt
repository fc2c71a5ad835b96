/*
 * Builds display items for the repository's time effects, resolving each item's name string and
 * icon URI through the editor context and keeping its colour resource.
 */
package editor

import effects.EffectItem
import app.ui2.ResourceUris
import com.fenriro.sdk.core.effects.g_2

class TimeEffectsAsyncLoader(private val editor: EditorViewModel) {
    
    
    suspend fun load(): List<g_2> {
        val timeEffects = editor.effectsRepository.time
        // Presizes the list to the source size when it is a Collection, otherwise to 10.
        val collectionSizeOrDefault = if (timeEffects is Collection<*>) timeEffects.size else 10
        val list = ArrayList<g_2>(collectionSizeOrDefault)
        val iterator = timeEffects.iterator()
        while (iterator.hasNext()) {
            // Every element must be an EffectItem; any other element throws on the cast.
            val tef = iterator.next() as EffectItem<*>
            val string = editor.context.getString(tef.nameRes)
            val integer = tef.colorRes
            val uri = ResourceUris.fromDrawable(editor.context, tef.iconRes)
            list.add(g_2(string, 2002, null, null, uri, tef, integer))
        }
        return list
    }
}
