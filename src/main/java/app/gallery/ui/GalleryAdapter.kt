/*
 * Shows gallery media in a RecyclerView through a ListAdapter that diffs items with itemCallback
 * and draws each row's thumbnail, video duration and a numbered radio button. All holders read the
 * adapter's selectedItems list and selectionEnabled flag. updateSelection replaces the list and
 * posts a SELECTION_UPDATE payload only to rows whose state may have changed. The partial bind
 * sends that payload to refreshSelection, and sends GalleryResource payloads from the diff
 * callback to bindThumbnail. Clicks and long clicks are passed on with whatever item the holder
 * last bound.
 */
package app.gallery.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.draft2.DurationFormatter2
import app.draft2.FileValidationResult
import app.effects.media.ImageLoader
import app.gallery.R
import com.fenriro.sdk.core.ui.widget.RoundedImageView
import com.fenriro.sdk.gallery.ui.widget.RadioButtonWithNumber
import files.inflater
import files.playAnimators
import files.setClickListener
import files.translationYAnimator
import gallery.resource.GalleryResource
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource

internal class GalleryAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter2,
    private val clickCallback: (GalleryResource) -> Unit,
    private val longClickCallback: (View, GalleryResource) -> Unit
) : ListAdapter<GalleryResource, GalleryAdapter.MediaViewHolder>(
    itemCallback
) {

    companion object {
        /**
         * Payload for a selection-only refresh; it is an Int, so it cannot be confused with the
         * GalleryResource payloads that the diff callback produces.
         */
        private const val SELECTION_UPDATE = 1
    }

    /**
     * Shared by every holder, because MediaViewHolder is an inner class; only updateSelection
     * changes it, and holders read each entry's resource and serialNumber from it.
     */
    private val selectedItems = arrayListOf<GallerySelection>()

    /**
     * Read only when a row binds, so setting it does not change rows already on screen until they
     * are rebound or updateRadioState is called on them.
     */
    var selectionEnabled = false

    val hasSelectedItems get() = selectedItems.isNotEmpty()

    init {
        // Ids come from getItemId, so each item needs its own sourceUuid for the stable-id
        // animations to track rows correctly.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(
        holder: MediaViewHolder,
        position: Int
    ) {
        val item = getItem(position) ?: return
        holder.bind(item)
        // A full bind places the radio at once, without animation, so recycled rows never replay
        // the slide.
        holder.updateRadioState(selectionEnabled, notifyImmediately = true)
    }

    override fun onBindViewHolder(
        holder: MediaViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // No payloads means a full rebind; otherwise each payload is handled in turn, and payloads
        // of any other type are ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            payloads.forEach { payload ->
                when (payload) {
                    SELECTION_UPDATE -> holder.refreshSelection()
                    is GalleryResource -> holder.bindThumbnail(payload)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MediaViewHolder {
        val view = parent.context.inflater().inflate(
            R.layout.item_gallery_media,
            parent,
            false
        )
        return MediaViewHolder(
            containerView = view,
            onItemClicked = { item ->
                clickCallback(item)
            },
            onItemLongClicked = { anchorView, item ->
                longClickCallback(anchorView, item)
            }
        )
    }

    /**
     * The rows to refresh are worked out before the list is replaced. Example: old [A, B] and new
     * [B, C] give unselected [A], so the rows holding A, B and C are notified. Selections whose
     * resource is not in currentList are skipped by mapNotNull.
     */
    fun updateSelection(selectedItems: List<GallerySelection>) {
        val unselected = this.selectedItems.filter { it !in selectedItems }
        this.selectedItems.also { items ->
            items.clear()
            items.addAll(selectedItems)
        }
        // Rows are matched by sourceUri string; if two items share a URI, toMap keeps the later
        // index.
        val urisMap =
            currentList.mapIndexed { index, item -> item.sourceUri.toString() to index }.toMap()
        (unselected + selectedItems).mapNotNull { selection ->
            urisMap[selection.resource.sourceUri.toString()]
        }.forEach { index ->
            notifyItemChanged(index, SELECTION_UPDATE)
        }
    }

    /**
     * Folds the 128-bit UUID into one Long by XORing its two halves; items without a uuid get
     * NO_ID.
     */
    override fun getItemId(position: Int): Long = getItem(position)?.sourceUuid?.uuid?.run {
        leastSignificantBits xor mostSignificantBits
    } ?: RecyclerView.NO_ID

    inner class MediaViewHolder(
        val containerView: View,
        private val onItemClicked: (GalleryResource) -> Unit,
        private val onItemLongClicked: (View, GalleryResource) -> Unit
    ) : RecyclerView.ViewHolder(containerView) {

        /**
         * Set by bind and bindThumbnail; the click handlers read it, so a click on a row that was
         * never bound does nothing.
         */
        private var boundItem: GalleryResource? = null

        /**
         * Radio translationY in pixels while shown; the slide animations move between this value
         * and 0.
         */
        private val radioOffset = containerView.context.resources
            .getDimension(R.dimen.gallery_radio_offset)

        init {
            containerView.setClickListener {
                boundItem?.let(onItemClicked)
            }
            containerView.setOnLongClickListener {
                boundItem?.let { item ->
                    onItemLongClicked(containerView, item)
                }
                // Returning true consumes the long press, so a normal click is not delivered after
                // it.
                true
            }
        }

        /**
         * Slides the radio from 0 to radioOffset over 250 ms and makes it visible as the animation
         * starts.
         */
        private fun animateRadioIn() {
            val radioView = containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
            val translate = radioView.translationYAnimator(
                from = 0.0f,
                to = radioOffset
            )
            playAnimators(
                animators = arrayOf(translate),
                duration = 250L,
                onStart = {
                    radioView.visibility = View.VISIBLE
                },
                onEnd = {},
                startDelay = 0L,
                onFinish = {}
            )
        }

        /**
         * Starts from the current translationY, so an interrupted slide-in reverses smoothly; the
         * radio is hidden only once the slide ends.
         */
        private fun animateRadioOut() {
            val radioView = containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
            val translate = radioView.translationYAnimator(
                from = radioView.translationY,
                to = 0.0f
            )
            playAnimators(
                animators = arrayOf(translate),
                duration = 250L,
                onStart = {},
                onEnd = {
                    radioView.visibility = View.INVISIBLE
                },
                startDelay = 0L,
                onFinish = {}
            )
        }

        private fun updateSerialNumber(checked: Boolean) {
            val radioView = containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
            if (checked) {
                // Example: a matching selection with serialNumber 3 shows "3"; no match, or a
                // number of 0 or less, shows empty text.
                val serialNumber = selectedItems.find { it.resource == boundItem }?.serialNumber ?: -1
                val text = if (serialNumber > 0) {
                    serialNumber.toString()
                } else {
                    ""
                }
                radioView.setSerialNumber(text)
            } else {
                radioView.setSerialNumber("")
            }
            radioView.invalidate()
        }

        fun bind(item: GalleryResource) {
            boundItem = item
            val durationView = containerView.findViewById<TextView>(R.id.durationLabelView)
            // Only images and videos are handled here; any other subtype keeps the label's
            // previous visibility and text.
            when (item) {
                is ImageGalleryResource -> {
                    durationView.isVisible = false
                }

                is VideoGalleryResource -> {
                    durationView.isVisible = true
                    durationView.text = durationFormatter.format(item.playbackDurationMs)
                }
            }
            bindThumbnail(item)
        }

        /**
         * Also reached directly from a payload bind, so it updates boundItem too, and later
         * selection checks compare against the new object.
         */
        fun bindThumbnail(item: GalleryResource) {
            boundItem = item
            // A valid file loads the real thumbnail and shows the radio. A null result shows the
            // empty-thumbnail image, and any other result shows the placeholder; both of those
            // hide the radio container.
            when (item.validationResult) {
                FileValidationResult.VALID_FILE -> {
                    val thumbnailView = containerView.findViewById<RoundedImageView>(R.id.thumbnailImageView)
                    imageLoader.loadThumbnail(thumbnailView,
                        uri = item.sourceUri,
                        placeholderRes = R.drawable.gallery_thumbnail_placeholder
                    )
                    containerView.findViewById<View>(R.id.selectRadioBtnContainer).isVisible = true
                    updateRadioState(selectionEnabled, notifyImmediately = true)
                    refreshSelection()
                }

                null -> {
                    containerView.findViewById<View>(R.id.selectRadioBtnContainer).isVisible = false
                    containerView.findViewById<RoundedImageView>(R.id.thumbnailImageView).setImageResource(
                        R.drawable.gallery_empty_thumbnail
                    )
                }

                else -> {
                    containerView.findViewById<View>(R.id.selectRadioBtnContainer).isVisible = false
                    containerView.findViewById<RoundedImageView>(R.id.thumbnailImageView).setImageResource(
                        R.drawable.gallery_thumbnail_placeholder
                    )
                }
            }
        }

        /**
         * Here checked means the radio is shown, that is, selection mode, not that the item is
         * selected. notifyImmediately sets visibility and offset at once, while false animates
         * them.
         */
        fun updateRadioState(
            checked: Boolean,
            notifyImmediately: Boolean
        ) {
            if (notifyImmediately) {
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).apply {
                    visibility = if (checked) View.VISIBLE else View.INVISIBLE
                    translationY = if (checked) radioOffset else 0.0f
                }
            } else if (checked) {
                animateRadioIn()
            } else {
                animateRadioOut()
            }
        }

        /**
         * An item counts as selected if any selection's resource equals boundItem; the check state
         * and serial number are set from that.
         */
        fun refreshSelection() {
            boundItem?.let { item ->
                val checked = selectedItems.any {
                    it.resource == item
                }
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
                    .setChecked(checked)
                updateSerialNumber(checked)
            }
        }
    }
}
