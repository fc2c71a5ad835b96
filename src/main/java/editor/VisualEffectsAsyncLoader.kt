/*
 * Builds display items for the repository's visual effects the same way as the time effects
 * loader, but with 2001 as the second argument.
 */
package editor

import effects.EffectItem
import app.ui2.ResourceUris
import com.fenriro.sdk.core.effects.g_2

class VisualEffectsAsyncLoader(private val editor: EditorViewModel) {
    
    
    suspend fun load(): List<g_2> {
        val visual = editor.effectsRepository.visual
        // Uses the exact size for a Collection source, else an initial capacity of 10.
        val collectionSizeOrDefault = if (visual is Collection<*>) visual.size else 10
        val list = ArrayList<g_2>(collectionSizeOrDefault)
        val iterator = visual.iterator()
        while (iterator.hasNext()) {
            // A non-EffectItem element makes the cast throw and aborts the load.
            val vef = iterator.next() as EffectItem<*>
            val string = editor.context.getString(vef.nameRes)
            val integer = vef.colorRes
            val uri = ResourceUris.fromDrawable(editor.context, vef.iconRes)
            list.add(g_2(string, 2001, null, null, uri, vef, integer))
        }
        return list
    }
}
