/*
 * Shows Track rows in a RecyclerView and diffs them by autoCutTrack id. When a row changes, the
 * diff callback sends a two-flag payload: play state changed, and download state changed. The
 * partial bind then refreshes only the play icon or the download views instead of rebinding the
 * whole row. Cover images load through requestManager, and a tap on a cover reports the track
 * through onItemClicked.
 */
package autocut2

import res.R.drawable as AppResources
import res.R.color as ColorRes
import res.R.dimen as DimenRes
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.effects.media.ImageLoader
import databinding.TrackItemBinding

class AutoCutMusicAdapter(
    private val onItemClicked: (Track) -> Unit
) : ListAdapter<Track, AutoCutMusicAdapter.TrackViewHolder>(TrackDiffCallback()) {

    class TrackDiffCallback : DiffUtil.ItemCallback<Track>() {
        /**
         * Identity is the track id alone, so a change in playing or download state updates the
         * same row instead of removing and inserting it.
         */
        override fun areItemsTheSame(oldItem: Track, newItem: Track): Boolean =
            oldItem.autoCutTrack.id == newItem.autoCutTrack.id

        override fun areContentsTheSame(oldItem: Track, newItem: Track): Boolean = oldItem == newItem

        /**
         * Builds [playChanged, downloadChanged], or null when both are false. For example, a track
         * that starts playing gives [true, false], while a change in other fields only gives null
         * and so a full rebind.
         */
        override fun getChangePayload(oldItem: Track, newItem: Track): Any? = listOf(
            oldItem.isPlaying != newItem.isPlaying,
            oldItem.downloadState != newItem.downloadState
        ).takeIf { true in it }
    }

    /**
     * While this is null, bind skips cover loading, so it should be set before items are bound.
     */
    var requestManager: ImageLoader? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        return TrackViewHolder(
            TrackItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onBindViewHolder(
        holder: TrackViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With no payload, the base class does a full bind. Otherwise only the views some
        // payload flags are refreshed.
        val flags = payloads.filterIsInstance<List<*>>()
        // Several payloads can be merged for one bind, so each flag is checked across all of them.
        // The indexes follow the order that getChangePayload builds.
        if (flags.isEmpty()) super.onBindViewHolder(holder, position, payloads)
        else {
            if (flags.any { it[0] == true }) holder.updatePlayIcon(getItem(position).isPlaying)
            if (flags.any { it[1] == true }) holder.updateDownloadState(getItem(position).downloadState)
        }
    }

    inner class TrackViewHolder(private val binding: TrackItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(autoCutMusicTrack: Track) {

            // The listener is reassigned on every bind, so a recycled holder reports the track it
            // currently shows, not an earlier one.
            binding.trackCover.setOnClickListener { onItemClicked.invoke(autoCutMusicTrack) }

            requestManager?.loadImage(
                binding.trackCover,
                Uri.parse(autoCutMusicTrack.autoCutTrack.imageUrl),
                cornerRadiusPx = binding.root.resources.getDimensionPixelSize(DimenRes.trackCoverCornerRadius)
            )

            binding.trackTitle.text = autoCutMusicTrack.autoCutTrack.trackName
            binding.trackArtist.text = autoCutMusicTrack.autoCutTrack.artist
            updatePlayIcon(autoCutMusicTrack.isPlaying)
            updateDownloadState(autoCutMusicTrack.downloadState)
        }

        fun updateDownloadState(downloadState: DownloadState) {
            // Every state except NotDownloaded, including Downloading, uses the started
            // background.
            binding.root.setBackgroundResource(
                if (downloadState != DownloadState.NotDownloaded) ColorRes.downloadStartedBackground
                else ColorRes.notDownloadedBackground
            )
            binding.trackAccept.isVisible = downloadState == DownloadState.Downloaded
            // While a download runs, the progress view takes the place of the play/stop button.
            val isDownloading = downloadState is DownloadState.Downloading
            binding.trackProgress.isVisible = isDownloading
            binding.playStopView.isVisible = !isDownloading
        }

        fun updatePlayIcon(isPlaying: Boolean) {
            binding.playStopView.setImageResource(
                if (isPlaying) AppResources.playingTrackIcon
                else AppResources.idleTrackIcon
            )
        }
    }

    companion object

}
