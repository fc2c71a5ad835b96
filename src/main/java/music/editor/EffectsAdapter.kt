/*
 * Shows effect list items in a RecyclerView and reports taps to a callback. Submitted lists are
 * diffed with EffectDiffCallbacks.callback. Each holder binds its item into a CheckableEffectView,
 * loads a preview image or a default drawable, and stores the item in the row's tag. One shared
 * click listener reads that tag back, so a row reports clicks only after it has been bound.
 */
package music.editor

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.editor5.R.drawable as DrawableIds
import app.editor5.ImageDefaults
import app.editor5.R.layout as LayoutIds
import app.editor5.R.id as ViewIds
import app.effects.media.ImageLoader
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.ui.widget.CheckableEffectView
import files.layoutInflater
import effectlist.EffectListItem as EffectItem
import com.fenriro.sdk.core.effects.CheckableEffect

class EffectsAdapter(
    private val imageLoader: ImageLoader,
    private val onCheckedEffectCallback: (EffectItem) -> Unit
) : ListAdapter<EffectItem, EffectsAdapter.EffectViewHolder>(EffectDiffCallbacks.callback) {
    /**
     * A single listener instance serves every row, and a view with no item tag yet is ignored.
     */
    private val clickListener = View.OnClickListener { view: View ->
        val effectItem = (view.tag as? EffectItem) ?: return@OnClickListener
        // Taps on an item that is checked but not enabled never reach onCheckedEffectCallback.
        if (effectItem.effect.isChecked && !effectItem.effect.isEnabled) {
            return@OnClickListener
        }
        onCheckedEffectCallback(effectItem)
    }

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        holder.bind(currentList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectViewHolder {
        val inflater = parent.context.layoutInflater
        val view = inflater.inflate(LayoutIds.effect_item_music, parent, false)
        return EffectViewHolder(view)
    }

    inner class EffectViewHolder(view: View) : BaseViewHolder<EffectItem>(view) {
        private val views = mutableMapOf<Int, View>()

        init {
            view.setOnClickListener(clickListener)
        }

        override fun bind(item: EffectItem) {
            val checkableEffectView = findCachedView(ViewIds.checkableEffectView) as CheckableEffectView
            val effect = item.effect.effect
            checkableEffectView.effect =
                CheckableEffect(CheckableEffect.Config(effect.title()), CheckableEffect.Info(effect.e()), item.effect.isChecked)
            // e() feeds both the Info above and the preview source. When it is null, the row falls
            // back to the bundled default drawable.
            val uri = effect.e()
            if (uri != null) {
                imageLoader.loadImageSized(
                    view = checkableEffectView.effectImage,
                    url = uri,
                    applyCircleCrop = false,
                    width = ImageDefaults.effectPreviewWidth,
                    height = ImageDefaults.effectPreviewHeight
                )
            } else {
                val defaultImgResId = DrawableIds.defaultEffectPreview
                checkableEffectView.effectImage.setImageResource(defaultImgResId)
            }

            checkableEffectView.effectImage.drawBorder = item.effect.isChecked
            checkableEffectView.animateScale()
            // clickListener reads this tag, so it must follow the item just bound when the holder
            // is reused.
            view.tag = item
        }

        /**
         * Looks the id up once per holder and caches the result. A null lookup is not cached, so a
         * missing id is searched again on every call.
         */
        fun findCachedView(id: Int): View? {
            var view = views[id]
            if (view == null) {
                view = itemView.findViewById(id)
                if (view != null) {
                    views[id] = view
                }
            }
            return view
        }
    }
}
