package autocut2

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.autocut.AutoCutTheme
import app.draft2.CheckableData
import app.effects.media.ImageLoader
import databinding.TrackItemBinding
import res.R.dimen as DimenRes

/**
 * The themes offered for the videos, each shown by its track; the checked one is marked.
 */
class AutoCutAdapter(
    private val onThemeClicked: (AutoCutTheme) -> Unit,
    private val imageLoader: ImageLoader,
) : ListAdapter<CheckableData<AutoCutTheme>, AutoCutAdapter.ThemeViewHolder>(ThemeDiffCallback()) {

    class ThemeDiffCallback : DiffUtil.ItemCallback<CheckableData<AutoCutTheme>>() {
        override fun areItemsTheSame(oldItem: CheckableData<AutoCutTheme>, newItem: CheckableData<AutoCutTheme>) =
            oldItem.data == newItem.data

        override fun areContentsTheSame(oldItem: CheckableData<AutoCutTheme>, newItem: CheckableData<AutoCutTheme>) =
            oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ThemeViewHolder(TrackItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ThemeViewHolder(private val binding: TrackItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CheckableData<AutoCutTheme>) {
            val theme = item.data
            binding.root.setOnClickListener { onThemeClicked(theme) }
            imageLoader.loadImage(
                binding.trackCover,
                Uri.parse(theme.trackCoverUrl),
                cornerRadiusPx = binding.root.resources.getDimensionPixelSize(DimenRes.trackCoverCornerRadius)
            )
            binding.trackTitle.text = theme.trackName
            binding.trackArtist.text = theme.trackArtist
            binding.trackAccept.isVisible = item.checked
            binding.trackProgress.isVisible = false
            binding.playStopView.isVisible = false
        }
    }
}
