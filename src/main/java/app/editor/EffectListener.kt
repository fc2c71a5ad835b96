/*
 * Callbacks for when an effect is selected, removed or downloaded.
 */
package app.editor

import com.fenriro.sdk.core.effects.g_2

interface EffectListener {
    fun onSelected(effect: g_2)
    fun onRemoved(effect: g_2)
    fun onDownloaded(effect: g_2)
}
