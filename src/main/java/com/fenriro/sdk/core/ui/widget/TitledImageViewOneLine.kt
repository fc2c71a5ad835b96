/*
 * Restricts the description to one line ending in an ellipsis. This is applied after the base
 * constructor has read the XML attributes, so it replaces any marquee ellipsizing set there.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import ui.R

class TitledImageViewOneLine @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) :
    TitledImageView(context, attr, defStyle) {

    init {
        findCachedView<TextView>(R.id.titledImageText).apply {
            setLines(1)
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    // Created on first lookup, because the base class constructor already looks up views
    private lateinit var viewCache2: MutableMap<Int, View?>

    /**
     * Because viewCache2 has no initializer, this class's own initialization after the base
     * constructor does not reset the map filled during it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findCachedView(viewId: Int): T {
        if (!::viewCache2.isInitialized) {
            viewCache2 = mutableMapOf()
        }
        return viewCache2.getOrPut(viewId) { findViewById(viewId) } as T
    }
}
