/*
 * Shows auto-cut themes for a list of video ranges passed in the fragment arguments, with a live
 * preview drawn on a surface owned by the shared view model. onCreate hands the videos to the view
 * model, and onViewCreated attaches the surface and starts collecting UI state. Each UI state
 * switches between the loading, error and presenting view groups. While loading, a pulsing
 * thumbnail animation and a progress-text job run; later states cancel the job. The Done button
 * commits the chosen theme and then either goes back (when opened from the editor) or reports the
 * current videos to the host callback.
 */
package autocut2

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.editor3.ConfirmationDialogType
import app.editor4.PlaybackState
import app.effects.media.ImageLoader
import app.video.VideoRangeList
import app.video.VideoRecordRange
import res.R.drawable as AppResources
import res.R.string as ShareStrings
import files.applyInsets
import files.cancelAll
import files.doOnApplyWindowInsets
import files.onClick
import databinding.AutoCutBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import java.lang.ref.WeakReference

/**
 * Also acts as the progress dialog's callback: going back to the editor dispatches a back press,
 * and dismissing the dialog cancels the view model's download.
 */
internal class AutoCutFragment : Fragment(), AutoCutProgressDialog.Callback {

    private val viewModel: AutoCutViewModel by sharedViewModel()
    /**
     * The injected image loader receives this fragment as its construction parameter.
     */
    private val storage: ImageLoader by inject { parametersOf(this) }
    /**
     * Read once in onCreate; decides both how Done finishes and whether the warning subtitle stays
     * visible.
     */
    private var isOpenFromEditor = false
    /**
     * Holds the loading animation; it is non-null only between startAnimation and the Idle state
     * or onDestroyView, which cancel and clear it.
     */
    private var animatorSet: AnimatorSet? = null
    /**
     * Job that writes processing progress into the progress text; kept so that every non-loading
     * state can stop it.
     */
    private var progressJob: Job? = null

    /**
     * Lazy and owned by the fragment rather than the view, so the same adapter instance is
     * reattached if the view is recreated; item picks go to viewModel.applyTheme.
     */
    private val adapter: AutoCutAdapter by lazy {
        AutoCutAdapter(viewModel::applyTheme, storage)
    }

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because the backing field is null.
     */
    private val binding
        get() = autoCutBinding!!

    private var autoCutBinding: AutoCutBinding? = null
    private var callback: OnActionCallback? = null

    /**
     * The callback is looked up in this order: first the parent fragment, then the host context.
     * When neither implements it, the failure is logged and the callback stays null, so Done only
     * commits the theme.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        callback = when {
            parentFragment is OnActionCallback -> {
                parentFragment as OnActionCallback
            }

            getContext() is OnActionCallback -> {
                getContext() as OnActionCallback
            }

            getContext() == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }

            else -> {
                Log.wtf(
                    javaClass.simpleName,
                    "Can not get ${OnActionCallback::class.java.simpleName} callback"
                )
                null
            }
        }
    }

    override fun onBackToEditor() {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing flag defaults to false. The video list, however, is required: requireArguments
        // or the null check throws when it is absent.
        isOpenFromEditor = arguments?.getBoolean(IS_OPEN_FROM_EDITOR) ?: false
        val videoList = requireArguments().getParcelable<VideoRangeList>(ARG_VIDEO_LIST)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
        viewModel.setVideos(videoList.data)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        autoCutBinding = AutoCutBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The order of steps matters here: the surface holder is read from the binding, so the surface
     * must be released before the binding is set to null at the end.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelProgressAnimation()
        val holder = binding.autocutVideoPreview.holder
        viewModel.releaseSurface(holder)
        animatorSet?.cancelAll()
        animatorSet = null
        autoCutBinding = null
    }

    override fun onDetach() {
        super.onDetach()
        callback = null
    }

    override fun onDismissed() {
        viewModel.cancelDownload()
    }

    /**
     * Playback start and stop follow the resumed state rather than view creation.
     */
    override fun onResume() {
        super.onResume()
        viewModel.onStart()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyWindowInsets(view)
        // The surface is attached before state collection begins, so a Presenting state already
        // has somewhere to play.
        val surfaceHolder = binding.autocutVideoPreview.holder
        viewModel.attachSurface(surfaceHolder)
        setupViews()
        observeScreenState()
        observeEvents()
    }

    private fun applyWindowInsets(view: View) {
        view.doOnApplyWindowInsets { insets: WindowInsets ->
            binding.autocutVideoPreview.applyInsets(insets)
        }
    }

    /**
     * Builds a new animator set on each call. The thumbnail turns one full circle every 2 × 650 =
     * 1300 ms and restarts. Over the same period, scale and alpha run 650 ms toward 0.4 and 0 and
     * then 650 ms back, because REVERSE plays each half as one repeat.
     */
    private fun startAnimation() {
        animatorSet = AnimatorSet()
        storage.loadThumbnail(binding.imagePreview, viewModel.getPrimaryVideoUri())
        val mRotatorAnimator = ObjectAnimator.ofFloat(binding.imagePreview, View.ROTATION, 0f, 360f)
        mRotatorAnimator.duration = 2 * ANIMATION_DURATION_PART
        mRotatorAnimator.interpolator = LinearInterpolator()
        mRotatorAnimator.repeatMode = ValueAnimator.RESTART
        mRotatorAnimator.repeatCount = ValueAnimator.INFINITE

        val mScaleXAnimator =
            ObjectAnimator.ofFloat(binding.imagePreview, View.SCALE_X, 1f, ZOOM_VALUE)
        mScaleXAnimator.duration = ANIMATION_DURATION_PART
        mScaleXAnimator.interpolator = LinearInterpolator()
        mScaleXAnimator.repeatMode = ValueAnimator.REVERSE
        mScaleXAnimator.repeatCount = ValueAnimator.INFINITE

        val mScaleYAnimator =
            ObjectAnimator.ofFloat(binding.imagePreview, View.SCALE_Y, 1f, ZOOM_VALUE)
        mScaleYAnimator.duration = ANIMATION_DURATION_PART
        mScaleYAnimator.interpolator = LinearInterpolator()
        mScaleYAnimator.repeatMode = ValueAnimator.REVERSE
        mScaleYAnimator.repeatCount = ValueAnimator.INFINITE

        viewModel.getSecondVideoUri()?.let { secondUri ->
            // Switches the preview between the first and the second video on every other repeat
            mScaleYAnimator.addListener(object : Animator.AnimatorListener {
                private var animationCount = 0
                private var isFirstStage = true

                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationRepeat(animation: Animator) {
                    // Repeats fire every 650 ms. At counts 0, 2, 4… (650, 1950, 3250 ms) the image
                    // is at scale 0.4 and fully faded, and it swaps between the two videos then.
                    // Counts 1, 3… fall at full size and are skipped.
                    if (animationCount % 2 == 0) {
                        if (isFirstStage) {
                            storage.loadThumbnail(binding.imagePreview, secondUri)
                            isFirstStage = false
                        } else {
                            storage.loadThumbnail(binding.imagePreview, viewModel.getPrimaryVideoUri())
                            isFirstStage = true
                        }
                    }
                    animationCount++
                }

                override fun onAnimationEnd(animation: Animator) = Unit

                override fun onAnimationCancel(animation: Animator) = Unit
            })
        }

        val mAlphaAnimator = ObjectAnimator.ofFloat(binding.imagePreview, View.ALPHA, 1f, 0f)
        mAlphaAnimator.duration = ANIMATION_DURATION_PART
        mAlphaAnimator.interpolator = AccelerateInterpolator()
        mAlphaAnimator.repeatMode = ValueAnimator.REVERSE
        mAlphaAnimator.repeatCount = ValueAnimator.INFINITE

        animatorSet?.playTogether(
            mRotatorAnimator,
            mScaleXAnimator,
            mScaleYAnimator,
            mAlphaAnimator,
        )
        animatorSet?.start()
    }

    /**
     * Stops only the progress-text collection; the thumbnail animator is handled separately.
     */
    private fun cancelProgressAnimation() {
        Log.d("AutoCut", "Fragment: Cancel animated progress")
        progressJob?.cancel()
        progressJob = null
    }

    private fun observeScreenState() {
        // Any player state other than PAUSED counts as playing and shows the pause icon.
        viewModel.getPlayerState().observe(viewLifecycleOwner) { playerState ->
            val isPlaying = playerState != PlaybackState.PAUSED
            updatePlayButton(isPlaying = isPlaying)
        }
        // Collection runs in the view lifecycle scope, so it stops when the view is destroyed and
        // restarts with the next view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            viewModel.getUiStateFlow().collect { screenState ->
                handleState(screenState)
            }
        }
    }

    private fun updatePlayButton(isPlaying: Boolean) {
        if (isPlaying) {
            binding.autocutPlayButton.setImageResource(AppResources.pauseIcon)
        } else {
            binding.autocutPlayButton.setImageResource(AppResources.playIcon)
        }
    }

    private fun observeEvents() {
        // A toast event opens the progress dialog in the child fragment manager, passing along
        // whether the screen came from the editor.
        viewModel.getToastEvents().observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let {
                AutoCutProgressDialog.newInstance(isOpenFromEditor)
                    .show(childFragmentManager, "AutoCutProgressDialog")
            }
        }
        // A result event shows a try-again confirmation that cannot be cancelled. Confirming
        // retries the previous theme, while cancel and dismiss do nothing.
        viewModel.getResultEvents().observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let {
                viewModel.getConfirmationDialogProvider().show(
                    context = WeakReference(context),
                    fragmentManager = childFragmentManager,
                    frameSpec = ConfirmationDialogType.TRY_AGAIN_AUTO_CUT,
                    cancelable = false,
                    onConfirmListener = { viewModel.retryPreviousTheme() },
                    onCancelListener = { },
                    onDismissListener = { },
                )
            }
        }
        // Scrolls the themes list so the selected theme's position is in view.
        viewModel.getSelectedThemeEvents().observe(viewLifecycleOwner) { number ->
            number?.getContentIfNotHandled()?.let { position ->
                binding.themesList.scrollToPosition(position)
            }
        }
    }

    /**
     * Each state sets every group's visibility explicitly, so the view never depends on which
     * state came before.
     */
    private fun handleState(state: AutoCutThemesState) {
        Log.d("AutoCut", "Fragment: collect screen state = $state")
        when (state) {
            AutoCutThemesState.Loading -> {
                binding.run {
                    autoCutErrorGroup.isVisible = false
                    presentingGroup.isVisible = false
                    autocutLoadingGroup.isVisible = true
                    autocutLoadingBackground.isVisible = true
                    autocutBackView.isVisible = true
                }
                // The animation and the progress job start together; each later state cancels the
                // progress job.
                startAnimation()
                observeProcessingProgress()
            }
            // Shows the error group and stops the animation. The retry button asks the view model
            // to restart, which can lead back to Loading.
            AutoCutThemesState.Idle -> {
                animatorSet?.cancelAll()
                animatorSet = null
                binding.run {
                    autocutLoadingGroup.isVisible = false
                    presentingGroup.isVisible = false
                    autocutLoadingBackground.isVisible = true
                    autoCutErrorGroup.isVisible = true
                    autocutBackView.isVisible = true
                    autocutErrorButton.onClick {
                        viewModel.restart()
                    }
                }
                cancelProgressAnimation()
            }
            is AutoCutThemesState.Restoring -> {
                // Restoring shows the themes just as Presenting does, but it neither touches the
                // warning subtitle nor starts playback.
                binding.run {
                    autocutLoadingBackground.isVisible = false
                    autocutLoadingGroup.isVisible = false
                    autoCutErrorGroup.isVisible = false
                    autocutBackView.isVisible = false
                    presentingGroup.isVisible = true
                }
                adapter.submitList(state.autoCutThemes)
                cancelProgressAnimation()
            }
            is AutoCutThemesState.Presenting -> {
                binding.run {
                    autocutLoadingBackground.isVisible = false
                    autocutLoadingGroup.isVisible = false
                    autoCutErrorGroup.isVisible = false
                    autocutBackView.isVisible = false
                    presentingGroup.isVisible = true
                }
                // The warning subtitle stays visible only when the screen was opened from the
                // editor.
                if (!isOpenFromEditor) binding.autocutWarningSubtitle.isVisible = false
                adapter.submitList(state.autoCutThemes)
                // Playback is started only while resumed. A state that arrives while paused does
                // not play; onResume then calls the view model's onStart instead.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    viewModel.play(updatePlayer = true)
                }
                cancelProgressAnimation()
            }
        }
    }

    /**
     * Each emitted progress value is formatted with the progress string resource and written to
     * the progress text. The job is stored so that later states can cancel it.
     */
    private fun observeProcessingProgress() {
        progressJob = viewLifecycleOwner.lifecycleScope.launch {
            viewModel.getPositionState().collect { progress ->
                val progressText = getString(
                    ShareStrings.progressFormat,
                    progress,
                )
                binding.progressText.text = progressText
            }
        }
    }

    private fun setupViews() {
        // The back arrow and the Cancel button both dispatch a system back press, the same path as
        // onBackToEditor.
        binding.autocutBackView.onClick {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        binding.autocutCancelButton.onClick {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        binding.autocutPlayButton.onClick {
            viewModel.togglePlay()
        }
        // The theme is committed first, whichever way the screen then closes.
        binding.autocutDoneButton.onClick {
            viewModel.commitTheme(isOpenFromEditor)
            if (isOpenFromEditor) {
                activity?.onBackPressedDispatcher?.onBackPressed()
            } else {
                // Reports the themes flow's current value at the moment of the click; nothing
                // happens when no callback was found.
                callback?.onSelectionConfirmed(viewModel.getThemesFlow().value)
            }
        }
        binding.run {
            // A horizontal, non-reversed list with the item decoration, backed by the lazily
            // created adapter.
            themesList.layoutManager =
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            themesList.addItemDecoration(AutoCutItemDecoration(requireContext()))
            themesList.adapter = adapter
        }
    }

    companion object {
        /**
         * Scale reached at the peak of each zoom pulse; 1 means full size.
         */
        private const val ZOOM_VALUE = 0.4f
        /**
         * Length of one half pulse in milliseconds; a rotation takes twice this.
         */
        private const val ANIMATION_DURATION_PART = 650L
        private const val ARG_VIDEO_LIST = "videoList"
        private const val IS_OPEN_FROM_EDITOR = "isOpenFromEditor"
        /**
         * Bundles the video list and the editor flag under the keys that onCreate reads back.
         */
        fun newInstance(videos: VideoRangeList, isOpenFromEditor: Boolean) =
            AutoCutFragment().apply {
                arguments = bundleOf(
                    ARG_VIDEO_LIST to videos,
                    IS_OPEN_FROM_EDITOR to isOpenFromEditor,
                )
            }
    }

    /**
     * Implemented by a parent fragment or the host activity to receive the videos after Done when
     * the screen was not opened from the editor.
     */
    interface OnActionCallback {
        fun onSelectionConfirmed(videos: List<VideoRecordRange>)
    }
}
