/*
 * Lets the user pick a cover image, either from a frame chosen on a thumbnail strip beside a
 * surface-backed preview, or from a gallery picture. State lives in a view model shared with the
 * host activity. The fragment observes cover data, thumbnails and errors from it, and pushes
 * seeks, thumbnail requests, playback toggles and picked uris back. Tapping Done starts playback
 * and watches its LoadResult events, which drive a wait dialog and report the result through a
 * callback taken from the parent fragment or host. Preview surface attach and detach follow
 * onResume, onStarted, onExportStopped and onDestroyView.
 */
package app.cover

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.fenriro.sdk.core.ui.widget.WaitDialogView
import com.fenriro.sdk.veui.ui.widget.ThumbnailPickerView
import kotlinx.coroutines.flow.collectLatest
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf
import app.R
import app.effects.media.ImageLoader
import app.effects.media.setDebouncedClickListener
import app.ui.BaseInsetsFragment
import app.ui.Event
import app.ui.LoadingListener
import app.json.AudioSourceListener as CoverActionCallback
import files.hasPermissions as checkPermission
import files.requiredPermissions as galleryPermissions
import files.nonNull
import ext.showToast
import files.setMargins as updateMargins
import app.editor4.PlaybackCallback
import app.editor3.LoadResult

class ExtendedCoverImageFragment : BaseInsetsFragment(), PlaybackCallback, LoadingListener {
    /**
     * Null until onAttach resolves it; every use goes through a safe call, so without a host
     * listener the Done, Cancel and permission actions are silently dropped.
     */
    private var callback: CoverActionCallback? = null
    /**
     * Koin's sharedViewModel scopes this to the host activity, so other fragments of that activity
     * see the same state.
     */
    private val viewModel: CoverImageViewModel by sharedViewModel()

    override val layoutId: Int = R.layout.fragment_extended_cover_image

    /**
     * A missing "ENABLE_RECORDING_WITHOUT_MASK" argument counts as true, so the gallery button
     * then depends only on whether the editor imports pictures.
     */
    private val recordingWithoutMask: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getBoolean(
            "ENABLE_RECORDING_WITHOUT_MASK", true
        )
    }

    /**
     * The fragment itself is passed as the definition parameter when the loader is first resolved.
     */
    private val imageLoader: ImageLoader by inject(
        mode = LazyThreadSafetyMode.SYNCHRONIZED,
        parameters = { parametersOf(this) }
    )

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created. A cancelled pick delivers a null uri.
     */
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { photoUri ->
        handlePhotoUri(uri = photoUri)
    }

    /**
     * Kept as one lazy instance so repeated Done taps re-register the same observer, which
     * LiveData ignores for the same owner, and so handleBackPress can remove it.
     */
    private val stateObserver by lazy(LazyThreadSafetyMode.NONE) {
        Observer<Event<LoadResult>> { event ->
            when (val state = event.getContentIfNotHandled()) {
                is LoadResult.Success -> {
                    setWait(false)
                    // On success the wait dialog is hidden and the resulting uri goes to the host
                    // through onAudioPicked.
                    callback?.onAudioPicked(state.uri)
                }
                is LoadResult.Loading -> {
                    setWait(true)
                }
                is LoadResult.Idle -> {
                    setWait(false)
                }
                is LoadResult.Failure -> {
                    setWait(false)
                    requireView().findViewById<ConstraintLayout>(R.id.extendedCoverImageParentView).showToast(
                        resourceId = R.string.cover_image_error
                    )
                }
                null -> {
                    Log.w("ExtendedCoverImageFragm", "Unhandled state - null")
                }
            }
        }
    }

    /**
     * Enabled from creation. When handleBackPress does not consume the press, the callback
     * disables itself before re-dispatching; otherwise onBackPressed would route straight back
     * here. It stays disabled afterwards.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if(!handleBackPress()) {
                isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Scrubbing seeks the preview, and a change in how many thumbnails fit asks the view model to
     * generate exactly that many.
     */
    private val thumbnailCallback = object : ThumbnailPickerView.ActionCallback {
        override fun onPositionChanged(position: Long) {
            viewModel.seekTo(position)
        }

        override fun onVisibleCountChanged(count: Int) {
            viewModel.generateThumbs(thumbsCount = count)
        }
    }

    /**
     * Uses requireView throughout, so it must run after the view exists, as onViewCreated does.
     */
    private fun setupButtons() {
        val guard = viewModel.actionHandler
        // The gallery button is offered only when the editor supports image import and the
        // recording-without-mask flag holds. For example, import supported with the flag false
        // hides it.
        val isGalleryOpened = viewModel.editorConfig.supportsImageImport() && recordingWithoutMask
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).setDebouncedClickListener(clickGuard = guard) {
            // Done disables itself first so repeated taps cannot ask for a second cover while
            // results are pending. setWait, onMuteChanged and onStopped enable it again.
            requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled = false
            viewModel.togglePlayback()
            // Results arrive through stateObserver, which toggles the wait dialog and reports
            // success or failure.
            viewModel.playbackState.observe(
                viewLifecycleOwner,
                stateObserver
            )
        }

        requireView().findViewById<TextView>(R.id.extendedCoverImageCancelButton).setDebouncedClickListener(clickGuard = guard) {
            callback?.onAudioCleared()
        }

        requireView().findViewById<TextView>(R.id.extendedCoverImageChooseGalleryButton).run {
            isVisible = isGalleryOpened
            setDebouncedClickListener(clickGuard = guard) {
                // With gallery permissions granted the picker opens; otherwise the host is asked
                // through onRetry.
                if(requireActivity().checkPermission(galleryPermissions())) {
                    openGallery()
                } else {
                    callback?.onRetry()
                }
            }
        }

        requireView().findViewById<TextView>(R.id.extendedCoverImageDeleteCoverButton).setDebouncedClickListener(clickGuard = guard) {
            viewModel.resetCover()
        }

        requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker).apply {
            actionCallback = thumbnailCallback
            // leave room at the bottom when the gallery button is hidden
            if(!isGalleryOpened) {
                updateMargins(
                    bottom = this@ExtendedCoverImageFragment.resources
                        .getDimension(R.dimen.cover_image_thumbnail_picker_bottom_margin).toInt()
                )
            }
        }

    }

    private fun observeData() {
        // A gallery cover shows the delete button and its background and locks the thumbnail
        // picker, while a frame cover hides them and unlocks it.
        viewModel.coverData.nonNull().observe(viewLifecycleOwner) { photoData ->
            requireView().findViewById<TextView>(R.id.extendedCoverImageDeleteCoverButton).isVisible = photoData.isFromGallery
            requireView().findViewById<View>(R.id.extendedCoverImageDeleteCoverBackground).isVisible = photoData.isFromGallery
            imageLoader.loadImage(
                view = requireView().findViewById<ImageView>(R.id.extendedCoverImageExternalPhoto),
                uri = photoData.uri,
                skipCache = true
            )
            requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker).isEnabled = !photoData.isFromGallery
        }

        viewModel.thumbsResult.nonNull().observe(viewLifecycleOwner) { thumbData ->
            requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker).setThumbsMeta(thumbData)
        }

        // launchWhenResumed suspends collection while the view is below RESUMED, and collectLatest
        // cancels handling of an older list when a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            viewModel.thumbs.collectLatest {
                requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker).setThumbs(it)
            }
        }

        // Each error message is shown at most once, as getContentIfNotHandled returns null for it
        // afterwards.
        viewModel.errorMessage.nonNull().observe(viewLifecycleOwner, Observer {
            it?.getContentIfNotHandled()?.let { message ->
                requireView().findViewById<ConstraintLayout>(R.id.extendedCoverImageParentView).showToast(
                    message = message
                )
            }
        })
    }

    private fun handlePhotoUri(uri: Uri?) {
        // loadSource reports whether the uri could be used; false, including whatever it returns
        // for a cancelled pick, ends in an error toast.
        if(!viewModel.loadSource(uri, requireContext().contentResolver)) {
            requireView().findViewById<ConstraintLayout>(R.id.extendedCoverImageParentView).showToast(
                resourceId = R.string.cover_image_photo_load_error
            )
        }
    }

    /**
     * The MIME filter limits the system picker to images.
     */
    private fun openGallery() = galleryLauncher.launch("image/*")

    /**
     * True disables Done and shows the wait dialog; false does the reverse.
     */
    private fun setWait(isMusicAvailable: Boolean) {
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled = !isMusicAvailable
        requireView().findViewById<WaitDialogView>(R.id.extendedCoverImageWaitDialog).isVisible = isMusicAvailable
    }

    override fun onLoadingChanged(isInProgress: Boolean) {
        // Only a true value opens the picker; false is ignored.
        if(isInProgress) openGallery()
    }

    /**
     * Restores the editing state: thumbnails are refreshed, Done is re-enabled, and the picker is
     * unlocked only for a frame cover, matching observeData.
     */
    override fun onExportStopped(isMuted: Boolean) {
        requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker).refresh()
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled = true
        if (!viewModel.fromGallery) {
            requireView().findViewById<ThumbnailPickerView>(R.id.extendedCoverImageThumbnailPicker).isEnabled = true
        }
        // When muted, the surface is detached first so the following attach starts from a detached
        // holder.
        if(isMuted) viewModel.detachSurface(surfaceHolder = requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder)

        viewModel.attachSurface(surfaceHolder = requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder)
        viewModel.resetPlayback()
        requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).isVisible = true
    }

    // Returns true when a running cover creation was cancelled and the back press is consumed
    fun handleBackPress(): Boolean {
        // peekContent reads the last event without consuming it, so stateObserver can still handle
        // it.
        val label = viewModel.playbackState.value?.peekContent()
        // While loading, the press toggles playback, stops watching results so a late outcome
        // reaches neither dialog nor callback, and consumes the press. In any other state playback
        // is reset and the press passes on.
        return if(label == LoadResult.Loading) {
            viewModel.togglePlayback()
            viewModel.playbackState.removeObserver(stateObserver)
            true
        } else {
            viewModel.resetPlayback()
            false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment is checked before the host context, so a nested fragment reports to
        // its parent even if the activity also implements the interface.
        callback = when {
            parentFragment is CoverActionCallback -> parentFragment as CoverActionCallback
            this.context is CoverActionCallback -> this.context as CoverActionCallback
            this.context == null -> {
                Log.wtf(this::class.java.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                val interfaceName = CoverActionCallback::class.java.simpleName
                Log.wtf(this::class.java.simpleName, "Can not get $interfaceName callback")
                null
            }
        }

        // Registered with the fragment as lifecycle owner, so the dispatcher drops it when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this@ExtendedCoverImageFragment,
            backPressedCallback
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.detachSurface(surfaceHolder = requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder)
    }

    /**
     * Hides and detaches the preview surface and blocks Done; onExportStopped brings the surface
     * back.
     */
    override fun onStarted() {
        requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).isVisible = false
        viewModel.detachSurface(surfaceHolder = requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder)
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled = false
    }

    override fun onStopped() {
        requireView().findViewById<TextView>(R.id.extendedCoverImageDoneButton).isEnabled = true
    }

    override fun onResume() {
        super.onResume()
        // Reattaches the preview every time the fragment resumes.
        viewModel.attachSurface(surfaceHolder = requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).holder)
        requireView().findViewById<SurfaceView>(R.id.extendedCoverImageSurfaceView).isVisible = true
    }

    /**
     * The root layout is the only view handed to the base insets handling.
     */
    override val viewsFlow: Sequence<View>
        get() = sequenceOf(requireView().findViewById<ConstraintLayout>(R.id.extendedCoverImageParentView))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupButtons()
        observeData()
    }

    companion object {
        /**
         * Stores the flag under the key that recordingWithoutMask reads; without this factory the
         * flag defaults to true.
         */
        fun newInstance(
            enableRecordingWithoutMask: Boolean
        ): ExtendedCoverImageFragment {
            return ExtendedCoverImageFragment().apply {
                arguments = bundleOf(
                    "ENABLE_RECORDING_WITHOUT_MASK" to enableRecordingWithoutMask
                )
            }
        }
    }
}
