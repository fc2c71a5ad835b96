/*
 * Shows one image or video over a blur view, sized from the media dimensions and animated in from
 * the thumbnail rectangle in PreviewArgs. On view creation it sizes the container and loads the
 * thumbnail. For videos it then reveals the surface and asks the view model to play once the
 * thumbnail load ends, whether it succeeded or failed. The select button or a tap on the blur view
 * sets a PreviewResult under the caller's request key, then plays the exit animation and pops the
 * back stack; back press exits without a result. Player pause, resume and release follow the
 * lifecycle, for videos only.
 */
@file:OptIn(KoinInternalApi::class)

package gallery.preview

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelStoreOwner
import app.effects.media.ImageLoader
import app.ui.BaseInsetsFragment
import app.ui2.fitToContainer
import app.ui2.toPx
import com.fenriro.sdk.core.ui.widget.RoundedConstraintLayout
import files.setOnClick
import files.setVisible
import gallery.R
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.androidx.viewmodel.factory.KoinViewModelFactory
import kotlinx.android.synthetic.main.fragment_preview.*
import kotlinx.android.synthetic.main.fragment_preview.view.*
import org.koin.core.parameter.parametersOf

class PreviewFragment : BaseInsetsFragment() {

    // View model resolved through the Koin scope of this fragment
    private val viewModel: PreviewViewModel by run {
        val ownerProducer: () -> ViewModelStoreOwner = { this }
        val scope = getKoinScope()
        createViewModelLazy(
            PreviewViewModel::class,
            { ownerProducer().viewModelStore },
            { KoinViewModelFactory(PreviewViewModel::class, scope) },
        )
    }

    private val mediaLoader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val frg = this
        getKoinScope().get<ImageLoader> { parametersOf(frg) }
    }

    /**
     * Throws on first access unless the arguments bundle holds PreviewArgs under the key that
     * newInstance uses.
     */
    private val args: PreviewArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<PreviewArgs>(EXTRA_PREVIEW_ARGS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Enabled from the start and registered in onAttach with the fragment as lifecycle owner, so
     * it stops intercepting back presses once the fragment is destroyed.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            animateContainer { requireActivity().supportFragmentManager.popBackStack() }
        }
    }

    /**
     * Success and failure both start the video surface, so a broken thumbnail does not block
     * playback. The hidden check keeps a second callback from starting it again.
     */
    private fun setupImagePreview() {
        mediaLoader.loadThumbnail(
            view = previewImageView,
            uri = args.uri,
            onResourceReady = {
                if (isVideoSurfaceHidden()) {
                    showVideoSurface()
                }
            },
            onFailed = {
                if (isVideoSurfaceHidden()) {
                    showVideoSurface()
                }
            },
        )
    }

    @Suppress("DEPRECATION")
    private fun sizePreviewContainer(root: View) {
        val activity = requireActivity()
        // With a 1080x2340 window and paddings of 60 and 234 px, the maximum container is
        // 960x1872.
        val paddingH = 20f.toPx()
        val paddingV = 78f.toPx()
        // API 30 and later read the current window bounds; older versions use the deprecated
        // display metrics, hence the suppression.
        val (width, height) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.run {
                (bounds.right - bounds.left) to (bounds.bottom - bounds.top)
            }
        } else {
            val metricsCompat = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metricsCompat)
            metricsCompat.widthPixels to metricsCompat.heightPixels
        }
        val maxContainerSize = Size(
            /* width = */ (width - 2 * paddingH).toInt(),
            /* height = */ (height - 2 * paddingV).toInt(),
        )
        val adjustedSize = args.mediaSize.fitToContainer(
            containerSize = maxContainerSize,
        )
        // The fitted size is written straight into the container's layout params. The cast assumes
        // the container sits inside a ConstraintLayout.
        root.previewContainer.layoutParams =
            (root.previewContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                this.height = adjustedSize.height
                this.width = adjustedSize.width
            }
    }

    private fun submitResult(wasSelectionChanged: Boolean) {
        val result = PreviewResult(
            selectionChanged = wasSelectionChanged,
            uri = args.uri,
        )
        // The result goes through the activity's fragment manager, so the listener for the request
        // key must be registered there. The pop waits for the exit animation to end.
        requireActivity().supportFragmentManager.run {
            setFragmentResult(
                args.requestKey,
                bundleOf(KEY_PREVIEW_RESULT to result),
            )
            animateContainer {
                popBackStack()
            }
        }
    }

    /**
     * Always false for images, so the thumbnail callbacks do nothing for them.
     */
    private fun isVideoSurfaceHidden(): Boolean = args.isVideo && !previewVideoSurface.isVisible

    private fun showVideoSurface() {
        previewVideoSurface.isVisible = true
        // The thumbnail stays visible until the first frame arrives, and is hidden then.
        viewModel.loadPreview(
            surfaceHolder = previewVideoSurface.holder,
            uri = args.uri,
            onFirstFrameReceived = {
                previewImageView.setVisible(false)
            },
        )
    }

    /**
     * The listener removes itself on the first pre-draw, after the container is laid out at its
     * fitted size. The enter animation therefore runs once per view.
     */
    private fun addPreDrawAnimation() {
        previewContainer.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    previewContainer.viewTreeObserver.removeOnPreDrawListener(this)
                    PreviewTransition.animateEnter(
                        view = previewContainer,
                        initialPosRect = args.thumbPos,
                        duration = PREVIEW_ANIMATION_DURATION,
                    )
                    return true
                }
            },
        )
    }

    private fun animateContainer(onEnd: () -> Unit) {
        PreviewTransition.animateExit(
            view = previewContainer,
            duration = PREVIEW_ANIMATION_DURATION,
            onEnd = onEnd,
        )
    }

    override val layoutId: Int = R.layout.fragment_preview

    override fun onAttach(context: Context) {
        super.onAttach(context)
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Places the video surface above other media surfaces in the window's z-order.
        view?.previewVideoSurface?.setZOrderMediaOverlay(true)
        // Sizing runs here, before the first layout pass, so the pre-draw animation starts from
        // the final container size.
        view?.let(::sizePreviewContainer)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(selectButton) {
            isSelected = args.isSelected
            text = if (args.isSelected) {
                getString(R.string.deselect)
            } else {
                getString(R.string.select)
            }
            // Clicking select reports a change whether the media was selected or not; a tap on the
            // blur view reports none.
            setOnClick { submitResult(wasSelectionChanged = true) }
        }
        previewBlurView.setOnClick { submitResult(wasSelectionChanged = false) }
        setupImagePreview()
        addPreDrawAnimation()
    }

    override fun onDestroy() {
        // The preview is cleared only when the fragment itself is destroyed, while the player is
        // released with each destroyed view.
        viewModel.clearPreview()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        runIfVideo { viewModel.releasePlayer() }
    }

    override fun onPause() {
        super.onPause()
        runIfVideo { viewModel.pausePlayback() }
    }

    override fun onResume() {
        super.onResume()
        runIfVideo { viewModel.resumePlayback() }
    }

    private fun runIfVideo(block: () -> Unit) {
        if (args.isVideo) block()
    }

    companion object {

        private const val PREVIEW_ANIMATION_DURATION = 150L
        private const val EXTRA_PREVIEW_ARGS = "EXTRA_PREVIEW_ARGS"
        private const val KEY_PREVIEW_RESULT = "KEY_PREVIEW_RESULT"

        /**
         * Stores the args under the key that the lazy args property reads.
         */
        fun newInstance(args: PreviewArgs): PreviewFragment =
            PreviewFragment().apply {
                arguments = bundleOf(EXTRA_PREVIEW_ARGS to args)
            }
    }
}
