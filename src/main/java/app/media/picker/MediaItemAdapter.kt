/*
 * Binds CheckableThumb items into thumbnail rows, with MediaItemDiff deciding how list updates
 * change the rows. Each holder stores its bound item in the item view's tag, so the one click
 * listener set in init reads whichever item was bound last. Invalid files show a toast instead of
 * being selected, and checked-and-locked items ignore clicks. Every other click goes to
 * onSelectItemCallback. Valid thumbnails load through the optional imageLoader, and both callbacks
 * given to loadThumbnail hide the throbber. Invalid items get a fixed icon instead.
 */
package app.media.picker

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import app.draft2.DurationFormatter2
import app.draft2.FileValidationResult
import app.effects.media.ImageLoader
import app.media3.EmptyMediaItem
import app.media3.VideoMediaItem
import app.ui.BaseViewHolder
import com.fenriro.sdk.cameraui.ui.widget.CheckableThumbView
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.core.ui.widget.ThrobberView
import files.ToastUtils
import files.setOnClick
import gallery.CheckableThumb
import resources.R.drawable as IconIds
import resources.R.id as IdRes
import resources.R.layout as LayoutRes
import resources.R.string as StringIds

class MediaItemAdapter(
    private val imageLoader: ImageLoader?,
    private val durationFormatter: DurationFormatter2?,
    private val onSelectItemCallback: (CheckableThumb) -> Unit
) : ListAdapter<CheckableThumb, MediaItemAdapter.MediaViewHolder>(MediaItemDiff.callback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder =
        MediaViewHolder(
            ToastUtils.layoutInflater(parent.context).inflate(
                LayoutRes.h, parent, false
            )
        )

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) =
        holder.bind(currentList[position])


    inner class MediaViewHolder(view: View) : BaseViewHolder<CheckableThumb>(view) {
        private val containerView: View get() = itemView

        private val viewCache = mutableMapOf<Int, View?>()

        // Set in bind from the item's validation result and read by the click listener, so it
        // always reflects the last bound item. It is true before the first bind.
        private var validFile: Boolean = true

        init {
            containerView.setOnClick(doOnClick = {
                val item = containerView.tag as? CheckableThumb
                item?.let {
                    // An invalid file shows a toast instead of being selected. An EmptyMediaItem
                    // skips this check even when invalid, so it still reaches the callback unless
                    // it is checked and locked.
                    if (!validFile && it.mediaItem !is EmptyMediaItem) {
                        ToastUtils.show(containerView, StringIds.r)
                        return@setOnClick
                    }
                    if (it.isChecked && it.isLocked) {
                        // a checked and locked item ignores clicks
                        return@setOnClick
                    }
                    onSelectItemCallback.invoke(it)
                }
            })
        }

        override fun bind(data: CheckableThumb) {
            // Looked up through the per-holder cache, so repeated binds skip the view search for
            // this id.
            val thumb = findCachedView(IdRes.d0) as CheckableThumbView
            thumb.run {
                if (data.mediaItem is VideoMediaItem) {
                    findViewById<TextView>(IdRes.e0).text =
                        durationFormatter?.format((data.mediaItem as VideoMediaItem).duration)
                }
                // Computed before the label visibility and image choice below, because both depend
                // on it.
                validFile = data.mediaItem.validationResultType == FileValidationResult.VALID_FILE
                // The duration label shows only for valid videos. An invalid video still gets its
                // formatted text above, but the label is hidden.
                findViewById<TextView>(IdRes.e0).visibility =
                    if (data.mediaItem is VideoMediaItem && validFile) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                if (validFile) {
                    imageLoader?.loadThumbnail(findViewById<BorderedImageView>(IdRes.z0),
                        data.mediaItem.sourceUri,
                        placeholderRes = IconIds.b,
                        onResourceReady = {
                            containerView.findViewById<ThrobberView>(IdRes.c0).visibility =
                                View.GONE
                        }) {
                        containerView.findViewById<ThrobberView>(IdRes.c0).visibility = View.GONE
                    }
                } else {
                    // Invalid items skip loading. EmptyMediaItem gets icon a, and any other
                    // invalid item gets icon b, the same as the loading placeholder.
                    val img =
                        if (data.mediaItem is EmptyMediaItem) IconIds.a else IconIds.b
                    findViewById<BorderedImageView>(IdRes.z0).setImageResource(img)
                    containerView.findViewById<ThrobberView>(IdRes.c0).visibility = View.GONE
                }
                // setResource and animateScale are called on the CheckableThumbView through run.
                setResource(data)
                animateScale()
            }

            // Set after the views are updated, so the click listener reads this item.
            containerView.tag = data
        }

        // Found views are cached per id. A null result is searched again on the next call, because
        // getOrPut treats a null value as absent.
        fun findCachedView(id: Int): View? = viewCache.getOrPut(id) {
            containerView.findViewById(id)
        }
    }
}
