package app.fennenor

import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import androidx.core.os.bundleOf
import app.dialogs.CaptionsBottomSheet
import app.editor.R
import app.ui.BaseInsetsFragment
import app.video.VideoRangeList
import com.fenriro.sdk.veui.domain.effects.FenneNor
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlin.reflect.KClass

class FenneNorEditorFragment : BaseInsetsFragment() {

    override val layoutId: Int = R.layout.fragment_fenne_nor_editor

    private val viewModel: FenneNorEditorViewModel by sharedViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.setInitEffectData(requireArguments().getParcelable(EXTRA_EFFECT_UUID))
        val ranges = requireArguments().getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)?.data.orEmpty()
        viewModel.attachPlayer(SurfaceView(requireContext()).holder, ranges)
        // The editor opens captions as a new text effect (EditorFragment.onCaptionsClicked).
        if (requireArguments().getBoolean(EXTRA_IS_NEW) && requireArguments().getSerializable(EXTRA_EFFECT_TYPE) == FenneNor.TextEffect::class.java) {
            val height = resources.displayMetrics.heightPixels
            CaptionsBottomSheet.newInstance(height / 2, height).show(childFragmentManager, "CaptionsBottomSheet")
        }
    }

    companion object {
        private const val EXTRA_VIDEO_RANGES = "EXTRA_VIDEO_RANGES"
        private const val EXTRA_EFFECT_UUID = "EXTRA_EFFECT_UUID"
        private const val EXTRA_EFFECT_TYPE = "EXTRA_EFFECT_TYPE"
        private const val EXTRA_IS_NEW = "EXTRA_IS_NEW"

        /**
         * FenneNor is not parcelable, so only the uuid of [fenneNor] travels in the arguments.
         */
        fun newInstance(
            videoRanges: VideoRangeList,
            fenneNor: FenneNor?,
            effectType: KClass<out FenneNor>,
            isNew: Boolean
        ): FenneNorEditorFragment = FenneNorEditorFragment().apply {
            arguments = bundleOf(
                EXTRA_VIDEO_RANGES to videoRanges,
                EXTRA_EFFECT_UUID to fenneNor?.uuid,
                EXTRA_EFFECT_TYPE to effectType.java,
                EXTRA_IS_NEW to isNew
            )
        }
    }
}
