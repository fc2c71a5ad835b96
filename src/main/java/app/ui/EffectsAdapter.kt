/*
 * Lists CheckableArEffect items in a RecyclerView, diffing updates with the shared
 * EffectDiffCallback. Each holder stores its bound effect in the item view's tag, so the click
 * listener attached once at creation always acts on the current item and routes to either a
 * download request or a selection. Binding resolves a preview URI for the thumbnail and switches
 * the download button and progress indicator. clickListener is captured when a holder is created
 * and imageLoader is read on each bind, so both should be set before the list is submitted.
 */
package app.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.core.net.toUri
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.effects.media.ImageLoader
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.core.ui.widget.CheckableArEffectView
import com.google.android.material.progressindicator.CircularProgressIndicator
import files.ToastUtils
import java.io.File

/**
 * Adapter for AR effects list
 * Displays effects as checkable items with preview images
 */
class EffectsAdapter(
    @LayoutRes
    private val layoutResId: Int,
) : ListAdapter<CheckableArEffect, EffectsAdapter.EffectViewHolder>(EffectDiffUtils.effectDiffCallback) {
    
    var clickListener: EffectClickListener? = null
    var imageLoader: ImageLoader? = null
    
    init {
        // Holders are matched across updates by getItemId, which is each item's hashCode widened
        // to Long.
        setHasStableIds(true) // Enable stable IDs
    }
    
    /**
     * View holder for effect items
     */
    inner class EffectViewHolder(
        view: View,
        callback: EffectClickListener?,
    ) : RecyclerView.ViewHolder(view) {
        
        /**
         * The inflated layout root must be a CheckableArEffectView, or this cast throws.
         */
        private val effectView: CheckableArEffectView = view as CheckableArEffectView
        
        init {
            // Clicks do nothing until an effect is bound into the tag. A network-URL effect always
            // requests a download, and any other effect is selected only when b() or c() returns
            // false.
            effectView.setOnClickListener {
                (containerView.tag as? CheckableArEffect)?.let { effect ->
                    when {
                        URLUtil.isNetworkUrl(effect.a().uri) -> {
                            // bindingAdapterPosition can be RecyclerView.NO_POSITION if the holder
                            // is no longer bound to an adapter position.
                            callback?.onEffectDownloadRequested(effect, bindingAdapterPosition)
                        }
                        !effect.b() || !effect.c() -> {
                            callback?.onEffectSelected(effect)
                        }
                    }
                }
            }
        }
        
        /**
         * Binds effect data to the view
         */
        fun bindEffect(checkableArEffect: CheckableArEffect) {
            containerView.tag = checkableArEffect
            val previewUri = checkableArEffect.a().preview
            
            val imageUri: Uri = when {
                URLUtil.isNetworkUrl(previewUri) ->
                    previewUri?.toUri() ?: Uri.EMPTY
                
                previewUri != null ->
                    when (checkableArEffect.a().typeId) {
                        1000 ->
                            previewUri.toUri()
                        1001 ->
                            File(previewUri).toUri()
                        else ->
                            Uri.EMPTY
                    }
                
                else -> Uri.EMPTY
            }
            
            // Uri.EMPTY shows the static no-preview drawable without calling the loader; otherwise
            // a null imageLoader leaves the image as it was.
            if (imageUri == Uri.EMPTY) {
                containerView.findViewById<BorderedImageView>(R.id.effectImageView)
                    .setImageResource(R.drawable.effect_no_preview)
            } else {
                imageLoader?.loadThumbnail(
                    containerView.findViewById<BorderedImageView>(R.id.effectImageView),
                    imageUri,
                    R.drawable.effect_preview_placeholder,
                    R.drawable.effect_preview_error
                )
            }
            
            effectView.effect = checkableArEffect
            effectView.animateScale()
            
            // Download controls apply only to network-URI effects: when d() is true the progress
            // indicator shows and the button hides, and when it is false the reverse happens.
            // Local effects hide both.
            if (URLUtil.isNetworkUrl(checkableArEffect.a().uri)) {
                effectView.findViewById<CircularProgressIndicator>(R.id.downloadingAnimationView)
                    .setVisibility(
                        if (checkableArEffect.d()) View.VISIBLE
                        else View.GONE
                    )
                if (checkableArEffect.d()) {
                    effectView.findViewById<ImageView>(R.id.effectDownloadBtn)
                        .setVisibility(View.GONE)
                } else {
                    effectView.findViewById<ImageView>(R.id.effectDownloadBtn)
                        .setVisibility(View.VISIBLE)
                }
            } else {
                effectView.findViewById<ImageView>(R.id.effectDownloadBtn)
                    .setVisibility(View.GONE)
                effectView.findViewById<CircularProgressIndicator>(R.id.downloadingAnimationView)
                    .setVisibility(View.GONE)
            }
        }
        
        val containerView: View get() = itemView
    }
    
    /**
     * Interface for handling effect interactions
     */
    interface EffectClickListener {
        /**
         * Called when an effect is selected
         */
        fun onEffectSelected(item: CheckableArEffect)
        
        /**
         * Called when effect download is requested
         */
        fun onEffectDownloadRequested(item: CheckableArEffect, index: Int)
    }
    
    /**
     * Removes all effects
     */
    fun clearEffects() {
        submitList(emptyList())
    }
    
    /**
     * Finds the currently selected effect
     * @return Selected effect or null if none selected
     */
    fun findSelectedEffect(): CheckableArEffect? =
        currentList.firstOrNull { it.b() }
    
    /**
     * Checks if there's a selected effect with a non-empty URI
     * @return true if such an effect is selected
     */
    fun hasSelectedEffectUri(): Boolean =
        !findSelectedEffect()?.a()?.uri.isNullOrEmpty()
    
    /**
     * Gets the type ID of the first available effect
     * @return Type ID or null if list is empty
     */
    fun getSelectedTypeId(): Int? =
        if (currentList.isEmpty()) {
            null
        } else {
            // Reads the first item in the list, whatever its b() state.
            currentList[0].a().typeId
        }
    
    /**
     * The holder keeps the clickListener that is current at creation; later reassignments reach
     * only holders created afterwards.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectViewHolder =
        EffectViewHolder(
            ToastUtils.layoutInflater(parent.context).inflate(layoutResId, parent, false),
            clickListener
        )
    
    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        holder.bindEffect(getItem(position))
    }
    
    override fun getItemId(position: Int): Long {
        return getItem(position).hashCode().toLong()
    }
}
