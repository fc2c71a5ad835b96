package app.editor4

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.core.view.children
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.editor.EffectListener
import app.effects.media.ImageLoader
import app.resources.R
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.effects.g_2
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.veui.ui.widget.ActionableEffectView
import com.google.android.material.progressindicator.CircularProgressIndicator
import files.layoutInflater

/**
 * A list adapter for effects. It uses the shared diffCallback and picks one of three layouts from
 * each item's h() value. Both holder types bind the effect, load its thumbnail through
 * imageLoader, and pass on actionCallback. The downloading holder also toggles the download button
 * and the progress indicator. The attached RecyclerView is kept only so clearSelection can reach
 * the item views that are on screen.
 */
class EffectsAdapter : ListAdapter<g_2, BaseViewHolder<g_2>>(diffCallback) {

    var actionCallback: EffectListener? = null
    var imageLoader: ImageLoader? = null
    /**
     * Set only between attach and detach; while it is null, clearSelection does nothing.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    /** Turns off the border that a completed press leaves on an item. */
    fun clearSelection() {
        // Only the child views that are currently laid out are reached; a view that is off screen
        // keeps its border until it is bound again.
        recyclerView?.children?.forEach { item ->
            (item.findViewById<View>(R.id.effectImageView) as? BorderedImageView)?.drawBorder = false
        }
    }

    fun clearEffects() {
        // An empty list is submitted first, then a full refresh is forced on top of the diff.
        submitList(listOf())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolder<g_2>, position: Int) {
        val data = this.currentList[position]
        holder.bind(data)
    }

    /**
     * The value of h() must be 1001, 2001 or 2002, or onCreateViewHolder throws.
     */
    override fun getItemViewType(position: Int): Int = currentList[position].h()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<g_2> {
        val contextThemeWrapper: Context = parent.context
        return when (viewType) {
            // Effect that has a download state
            1001 -> {
                DownloadingEffectViewHolder(
                    contextThemeWrapper.layoutInflater
                        .inflate(R.layout.item_downloading_effect, parent, false),
                    actionCallback
                )
            }
            // Plain and AR effects use separate layouts but share the same holder class.
            2001 -> {
                val view = contextThemeWrapper.layoutInflater.inflate(R.layout.item_effect, parent, false)
                EffectViewHolder(
                    view,
                    actionCallback
                )
            }
            2002 -> {
                val view = contextThemeWrapper.layoutInflater.inflate(R.layout.item_ar_effect, parent, false)
                EffectViewHolder(
                    view,
                    actionCallback
                )
            }
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    /**
     * Inner class, so imageLoader is read from the adapter at bind time; a null loader skips the
     * thumbnail.
     */
    inner class EffectViewHolder(
        view: View,
        private val actionCallback: EffectListener?
    ) : BaseViewHolder<g_2>(view) {

        /**
         * The cast requires the inflated layout's root view to be an ActionableEffectView.
         */
        private val effectView: ActionableEffectView = view as ActionableEffectView

        override fun bind(data: g_2) {
            effectView.setEffect(data)
            data.e()?.let { imageUri ->
                imageLoader?.loadThumbnail(
                    effectView.findViewById<View>(R.id.effectImageView) as BorderedImageView,
                    imageUri,
                    R.drawable.effect_placeholder,
                    R.drawable.effect_error
                )
            }
            // The callback is reassigned on every bind, because a recycled view may have held
            // another holder's callback.
            effectView.callback = actionCallback
        }
    }

    inner class DownloadingEffectViewHolder(
        view: View,
        private val actionCallback: EffectListener?
    ) : BaseViewHolder<g_2>(view) {

        private val effectView: ActionableEffectView = view as ActionableEffectView

        override fun bind(data: g_2) {
            effectView.setEffect(data)
            data.e()?.let { imageUri ->
                imageLoader?.loadThumbnail(
                    effectView.findViewById<View>(R.id.effectImageView) as BorderedImageView,
                    imageUri,
                    R.drawable.effect_placeholder,
                    R.drawable.effect_error
                )
            }
            effectView.callback = actionCallback
            // When j() is false, the progress indicator shows exactly when i() is true and the
            // download button exactly when it is false; when j() is true, both are hidden.
            if (!data.j()) {
                (effectView.findViewById<View>(R.id.downloadingAnimationView) as CircularProgressIndicator).isVisible =
                    data.i()
                if (data.i()) {
                    (effectView.findViewById<View>(R.id.effectDownloadBtn) as ImageView).isVisible = false
                } else {
                    (effectView.findViewById<View>(R.id.effectDownloadBtn) as ImageView).isVisible = true
                }
            } else {
                (effectView.findViewById<View>(R.id.effectDownloadBtn) as ImageView).isVisible = false
                (effectView.findViewById<View>(R.id.downloadingAnimationView) as CircularProgressIndicator)
                    .isVisible = false
            }
        }
    }
}
