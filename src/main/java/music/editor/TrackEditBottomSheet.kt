package music.editor

import android.content.DialogInterface
import android.os.Bundle
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerContainerView
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerView
import app.timeline2.MusicTrimmerData
import music.format.EffectTextFormatter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Trims the selected track. Ranges are in percent of the source; the last valid range is applied
 * when the sheet closes.
 */
class TrackEditBottomSheet : BottomSheetDialogFragment() {

    private val model: MusicEditorViewModel by sharedViewModel()

    private var contentRange: Range<Float>? = null

    companion object {
        fun newInstance() = TrackEditBottomSheet()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = MediaTrimmerContainerView(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val trimmer = view as MediaTrimmerContainerView
        trimmer.setOnTrimmerChangeListener(object : MediaTrimmerView.TrimmerListener {
            override fun onRangeChanged(contentRange: Range<Float>, isFinished: Boolean) {
                if (model.isRangeValid(contentRange)) {
                    this@TrackEditBottomSheet.contentRange = contentRange
                    model.setContentRange(contentRange)
                }
            }

            override fun onTrimStarted() = model.editMusicPlayer.pause()

            override fun onPositionDragStarted() = Unit

            override fun onTrimEnded() = model.editMusicPlayer.start()

            override fun onPositionDragEnded() = Unit
        })
        // The selected track's fade and volume, as the trimmer draws them over its range.
        model.trimmerState.observe(viewLifecycleOwner) { state ->
            state?.let { trimmer.setTrimmerData(MusicTrimmerData(it.fadeEffect, it.durationMs, it.volume)) }
        }
        model.getSelectedEffectLive().observe(viewLifecycleOwner) { effect ->
            if (effect == null || effect.sourceDurationMs <= 0) return@observe
            effect.waveData?.let { trimmer.setSoundWave(it, effect.sourceDurationMs) }
            val range = EffectTextFormatter.speedRange(effect)
            trimmer.setTrimState(model.getMinDurationRatio(), range)
            model.editMusicPlayer.apply {
                // The trim applied on closing selects the track anew: its preview replaces the one playing.
                reset()
                release()
                prepare(requireContext().applicationContext, effect)
                setSpeedRange(range)
                setFadeEffect(effect.fadeEffect)
                start()
                // Keeps the preview within the trim (with its fade and volume); the cursor follows it.
                requestCurrentPositionUpdates(33) { trimmer.setPlayerPositionRatio(it.toFloat() / effect.sourceDurationMs) }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        contentRange?.let { model.applyTrimRange(it) }
        model.editMusicPlayer.reset()
        model.editMusicPlayer.release()
    }
}
