/*
 * Binds categories and tracks into one shared row layout and shows or hides controls by item kind,
 * so a recycled holder can serve either kind. Taps leave only through TrackListener. What a row
 * shows comes from the item's playing, paused and downloading flags at bind time, and DiffUtil
 * matches rows by category or track id. While a track plays, updatePlaybackPosition is called on
 * its holder from outside to move the time text and the seek bar.
 */
package app.audio.browser

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.draft2.DurationFormatter2
import app.draft2.TrackCheckResult
import app.draft2.TrackValidator
import app.effects.media.ImageLoader
import app.garnerex.device.BrowserItem
import app.res.R
import audio.browser.DataSourceType
import files.layoutInflater

/**
 * Rows of the track browser: categories open on click; tracks play, pause, download or get picked.
 * Local tracks that fail validation against minDurationMs are dimmed.
 */
class TrackAdapter(
    private val imageLoader: ImageLoader,
    private val listener: TrackListener,
    private val durationFormatter: DurationFormatter2,
    private val trackValidator: TrackValidator,
    private val minDurationMs: Long,
) : ListAdapter<BrowserItem, TrackAdapter.TrackViewHolder>(DIFF) {

    /**
     * Every row action goes out here; onSeek positions are milliseconds, the unit of the seek bar
     * range set from the track duration.
     */
    interface TrackListener {
        fun onPauseClick()
        fun onPlayClick(data: BrowserItem.Track)
        fun onDownloadCancel(data: BrowserItem.Track)
        fun onSeek(position: Long)
        fun onCategoryClick(data: BrowserItem.Category2)
        fun onTrackClick(data: BrowserItem.Track)
        fun onDownloadClick(data: BrowserItem.Track)
        fun onResumeClick()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder =
        TrackViewHolder(parent.context.layoutInflater.inflate(R.layout.track_item, parent, false))

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) = holder.bind(getItem(position))

    inner class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val cover = view.findViewById<ImageView>(R.id.trackCover)
        private val playStop = view.findViewById<ImageView>(R.id.playStopView)
        private val title = view.findViewById<TextView>(R.id.trackTitle)
        private val progress = view.findViewById<ProgressBar>(R.id.trackProgress)
        private val artist = view.findViewById<TextView>(R.id.trackArtist)
        private val accept = view.findViewById<ImageView>(R.id.trackAccept)
        // The listener is set once per holder and kept across binds; only user drags are
        // forwarded, so progress set by updatePlaybackPosition does not come back as a seek.
        private val seekBar = view.findViewById<SeekBar>(R.id.trackSeekBar).apply {
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) listener.onSeek(progress.toLong())
                }
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }
        // Null on category rows, which makes updatePlaybackPosition a no-op there.
        private var track: BrowserItem.Track? = null

        fun bind(item: BrowserItem) {
            track = item as? BrowserItem.Track
            when (item) {
                is BrowserItem.Category2 -> {
                    title.text = item.trackCategory.title
                    imageLoader.loadImage(cover, item.trackCategory.imageUri)
                    // Track-only views are hidden because a recycled holder may last have shown a
                    // track row.
                    artist.isVisible = false
                    playStop.isVisible = false
                    progress.isVisible = false
                    accept.isVisible = false
                    seekBar.isVisible = false
                    // Full opacity undoes any dimming left over from a track row.
                    itemView.alpha = 1f
                    itemView.setOnClickListener { listener.onCategoryClick(item) }
                }
                is BrowserItem.Track -> {
                    val data = item.durationTrackData
                    // Remote tracks are downloaded rather than picked, and they skip the duration
                    // check below.
                    val remote = data.source == DataSourceType.REMOTE
                    title.text = data.title
                    val imageUrl = data.imageUrl
                    // Clearing the drawable keeps a recycled row from showing another track's
                    // cover.
                    if (imageUrl != null) imageLoader.loadImage(cover, android.net.Uri.parse(imageUrl)) else cover.setImageDrawable(null)
                    artist.isVisible = true
                    // A null subtitle drops out, so the line is either "subtitle · length" or just
                    // the formatted length.
                    artist.text = listOfNotNull(data.subtitle, durationFormatter.format(data.durationMs)).joinToString(" · ")
                    // The button is hidden while downloading, and the progress bar shows in its
                    // place.
                    playStop.isVisible = !item.isDownloading
                    playStop.isActivated = item.isPlaying && !item.isPaused
                    // The playing row's button pauses and shows it paused (as the state keeps it); its next tap resumes.
                    playStop.setOnClickListener {
                        when {
                            !item.isPlaying -> listener.onPlayClick(item)
                            it.isActivated -> listener.onPauseClick()
                            else -> listener.onResumeClick()
                        }
                        // item is the value captured at bind, so without flipping the view a
                        // second tap before the next rebind would repeat the same call instead of
                        // alternating pause and resume.
                        if (item.isPlaying) it.isActivated = !it.isActivated
                    }
                    progress.isVisible = item.isDownloading
                    progress.setOnClickListener { listener.onDownloadCancel(item) }
                    accept.isVisible = item.isPlaying && !item.isDownloading
                    // A generated track is picked once downloaded, as the row's click does.
                    accept.setOnClickListener { if (remote) listener.onDownloadClick(item) else listener.onTrackClick(item) }
                    // The playing row seeks within its track; positions are in ms.
                    seekBar.isVisible = item.isPlaying && !item.isDownloading
                    // The range is the length in ms, e.g. 30000 for a 30 s track, matching the
                    // positions passed to updatePlaybackPosition.
                    seekBar.max = data.durationMs.toInt()
                    // Local tracks are validated on every bind; any result but ACCEPTABLE shows
                    // the row at half opacity, yet the row still takes clicks.
                    itemView.alpha = if (remote ||
                        trackValidator.validate(data.uri, minDurationMs) == TrackCheckResult.ACCEPTABLE
                    ) 1f else 0.5f
                    // A row tap cancels a running download first, otherwise downloads a remote
                    // track, else picks the local one.
                    itemView.setOnClickListener {
                        when {
                            item.isDownloading -> listener.onDownloadCancel(item)
                            remote -> listener.onDownloadClick(item)
                            else -> listener.onTrackClick(item)
                        }
                    }
                }
            }
        }

        /**
         * Shows the elapsed time of the playing track next to its length.
         */
        fun updatePlaybackPosition(position: Long) {
            val data = track?.durationTrackData ?: return
            // E.g. position 5000 and length 30000 show as both values formatted around " / ",
            // replacing the subtitle text until the next bind.
            artist.text = durationFormatter.format(position) + " / " + durationFormatter.format(data.durationMs)
            seekBar.progress = position.toInt()
        }
    }

    private companion object {
        /**
         * Items are the same only when both are tracks with equal ids or both are categories with
         * equal ids; a track and a category never match.
         */
        val DIFF = object : DiffUtil.ItemCallback<BrowserItem>() {
            override fun areItemsTheSame(oldItem: BrowserItem, newItem: BrowserItem): Boolean =
                when {
                    oldItem is BrowserItem.Track && newItem is BrowserItem.Track ->
                        oldItem.durationTrackData.id == newItem.durationTrackData.id
                    oldItem is BrowserItem.Category2 && newItem is BrowserItem.Category2 ->
                        oldItem.trackCategory.id == newItem.trackCategory.id
                    else -> false
                }

            // Contents use the items' equality; a difference rebinds the row through bind.
            override fun areContentsTheSame(oldItem: BrowserItem, newItem: BrowserItem): Boolean = oldItem == newItem
        }
    }
}
