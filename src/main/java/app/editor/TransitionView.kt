/*
 * A frame layout that inflates a transition layout into itself and exposes setters for its icon
 * image and size. The icon view is found once by findCachedView and then served from viewCache.
 */
package app.editor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import files.inflater as getInflater
import res.R.id as DraftIds
import res.R.layout as DraftLayouts

class TransitionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    var viewCache: MutableMap<Int, View> = mutableMapOf()

    init {
        context.getInflater().inflate(DraftLayouts.transitionView, this)
    }

    fun setIcon(resId: Int) {
        findCachedView<ImageView>(DraftIds.transitionIconView)!!.setImageResource(resId)
        // The resource id is also stored as the view's tag, so it can be read back from the view.
        findCachedView<ImageView>(DraftIds.transitionIconView)!!.tag = resId;
    }

    fun setIconSize(size: Int) {
        val icon = findCachedView<ImageView>(DraftIds.transitionIconView)!!
        val params = icon.layoutParams as ViewGroup.LayoutParams
        params.width = size
        params.height = size
        icon.layoutParams = params
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedView(id: Int): T? {
        // A null lookup is not cached, so a missing id is searched for again on every call.
        return (viewCache[id] ?: findViewById<View?>(id)?.also { view ->
            viewCache[id] = view
        }) as T?
    }
}
