/*
 * Hosts a media picker: a pager of per-type gallery pages, a drop-down album list and, in autocut
 * mode, a strip of the items picked so far, all driven by a GalleryPagerViewModel. Child pages
 * register through setListener; album changes reach every registered page, while selection changes
 * and the bottom panel height go only to the most recently registered one. Selection changes come
 * back as LiveData and drive the counter text, the activated state of the next buttons and the
 * autocut strip. The final URI list, or an empty list when the user backs out, goes to a result
 * handler found on the parent fragment or the host context when the fragment is attached.
 */
package app.gallery.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import app.effects.media.GalleryMode
import app.effects.media.ImageLoader
import app.gallery.R
import app.gallery.albums.AlbumsAdapter
import app.media.MediaType
import app.ui.BaseInsetsFragment
import files.AnimatorUtils.play as cancellable
import files.hasPermissions as checkPermissions
import app.utils.createHideAnimator
import app.utils.createShowAnimator
import files.resolveAttrResId as getThemeColor
import app.utils.permissions
import app.utils.safeClick
import files.showSnackbar
import gallery.resource.GalleryResource
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource
import app.draft2.DurationFormatter2
import app.draft2.ImportListener as OnGalleryResultHandler

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

import java.lang.ref.WeakReference

/**
 * Implements SelectionCallback so child pages can query, remove or clear selections through the
 * shared view model.
 */
internal class GalleryFragment2 : BaseInsetsFragment(), SelectionCallback  {

    private val viewModel: GalleryPagerViewModel by viewModel()

    private val durationFormatter: ImageLoader by inject { parametersOf(this@GalleryFragment2) }

    /**
     * Read once on first use; it throws if the fragment was created without newInstance, because
     * the key must match the one written there.
     */
    private val args: GalleryPagerArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<GalleryPagerArgs>("EXTRA_ARGUMENTS")
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Holds strong references to every registered page until the view or the attachment ends, when
     * it is cleared.
     */
    private val pages = mutableSetOf<GallerySelectionListener>()

    /**
     * Weak reference to the page registered last; the page getter resolves it and yields null once
     * that page is collected.
     */
    private var albumsListenerRef: WeakReference<GallerySelectionListener>? = null

    var resultHandler: OnGalleryResultHandler? = null
        private set

    /**
     * Looks the adapter up from the current view each time, so it is null before setupAlbums runs
     * or after the view is gone.
     */
    private val albumsAdapter: AlbumsAdapter? get() = view?.findViewById<RecyclerView>(R.id.gallery_album_list)?.adapter as? AlbumsAdapter

    private val allMediaTitle: String get() = resources.getString(R.string.gallery_album_all_media)

    private val page: GallerySelectionListener? get() = albumsListenerRef?.get()

    private val mediaPagerAdapter: GalleryPagerAdapter?
        get() = requireView().findViewById<ViewPager2>(R.id.gallery_pager).adapter as? GalleryPagerAdapter

    private val galleryAdapter: SelectedItemsAdapter? get() = requireView().findViewById<RecyclerView>(R.id.rv_selected_items).adapter as? SelectedItemsAdapter

    /**
     * Enabled from the start and tied to the fragment lifecycle in onAttach, so back presses reach
     * it while the fragment is at least started.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {

            // An open album panel takes the back press first and is only closed.
            if (requireView().findViewById<FrameLayout>(R.id.albumsParentView).isVisible) {
                hideAlbums()
            }
            else {
                // If no page has registered yet, nothing is reported and only the saved selection
                // is cleared.
                page?.let {
                    if (!it.isMultiChoice) {
                        // Disabling itself hands later back presses to other dispatcher callbacks,
                        // while the empty list tells the handler the pick was dropped.
                        isEnabled = false
                        resultHandler?.onUrisSelected(args.mode, emptyList())
                    }
                }
            }

            viewModel.clearSavedSelection()
        }
    }

    override val layoutId: Int = R.layout.ve_fragment_gallery

    override val viewsFlow: Sequence<View>
        get() = sequenceOf(requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer))

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked before the host context, so a handler fragment wins over
        // a handler activity.
        resultHandler = when {
            parentFragment is OnGalleryResultHandler -> parentFragment as OnGalleryResultHandler
            this.context is OnGalleryResultHandler -> this.context as OnGalleryResultHandler
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(javaClass.simpleName, "Can not get ${OnGalleryResultHandler::class.java.simpleName} callback")
                null
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists, so the mode and limit are in place before the view
        // observers and pages read the view model.
        viewModel.setModeAndLimit(args.mode, args.maxItems)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupAutocut runs first because it installs the selected-items adapter and makes visible
        // the button groups that the later steps use.
        setupAutocut()
        setupPager()
        setupButtons()
        setupAlbums()
        // Observers are attached after the adapters exist; otherwise albumsAdapter would be null
        // and the album list would be dropped.
        observeViewModel()
        updateNextButtonMargin()
    }

    override fun onDestroyView() {
        // Adapters are detached while the view still exists, before super, so the pager and lists
        // stop holding the old view and child fragments.
        requireView().findViewById<ViewPager2>(R.id.gallery_pager).adapter = null
        requireView().findViewById<RecyclerView>(R.id.gallery_album_list).adapter = null
        requireView().findViewById<RecyclerView>(R.id.rv_selected_items).adapter = null
        pages.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        resultHandler = null
        pages.clear()
    }

    override fun clearSelections(excluded: List<GalleryResource>?) {
        viewModel.clearSelections(excluded)
    }

    override fun onPause() {
        // The selection is saved on every pause and reloaded by refreshSelectedMedia in onStart.
        viewModel.saveSelection()
        super.onPause()
    }

    override fun removeSelection(selection: GalleryResource) {
        viewModel.toggleItemSelection(selection)
    }

    private fun updateSelectionState() {
        val selections = viewModel.selectedMedia
        val selectedCount = selections.size

        // all is true for an empty list, so no selection counts as VIDEO; one video plus one image
        // fails both checks and gives MIX.
        val type = when {
            selections.all { it is VideoGalleryResource } -> GalleryMediaType.VIDEO
            selections.all { it is ImageGalleryResource } -> GalleryMediaType.IMAGE
            else -> GalleryMediaType.MIX
        }

        // With minItems 2, one pick gives false and two give true; that result drives both the
        // next buttons and the activated state.
        val isValidSelection = selectedCount >= args.minItems
        updateCounterText(selectedCount, type)
        updateNextButtons(isValidSelection)
        setNextActivated(isValidSelection)
        if (viewModel.isAutoCutEnabled) notifyAutocutItems(selections)
    }

    private fun updateCounterText(count: Int, mediaType: GalleryMediaType) {
        // Autocut mode writes the count into its own next button, while normal mode uses the
        // counter label and a type-specific phrase.
        if (viewModel.isAutoCutEnabled) {
            if (count == 0) {
                requireView().findViewById<TextView>(R.id.autocutNextButtonView).setText(R.string.ve_gallery_autocut_preview_clips)
            }
            else {
                requireView().findViewById<TextView>(R.id.autocutNextButtonView).text = getString(R.string.ve_gallery_autocut_preview_clips_number, count)
            }
        }
        else {
            requireView().findViewById<TextView>(R.id.gallery_selection_count_normal).text = if (count == 0) getString(R.string.ve_gallery_media_select) else mediaType.getSelectionText(requireContext(), count)
        }
    }

    private fun updateNextButtonMargin() {
        val lp: ViewGroup.MarginLayoutParams = requireView().findViewById<TextView>(R.id.gallery_album_name)
            .layoutParams as ViewGroup.MarginLayoutParams
        // The layout params are set again after changing the margin so the view applies the new
        // right margin.
        lp.rightMargin = resources.getDimensionPixelSize(R.dimen.ve_gallery_album_next_end_margin)
        requireView().findViewById<TextView>(R.id.gallery_album_name).layoutParams = lp
    }

    private fun observeViewModel() {
        viewModel.albumsLiveData.observe(viewLifecycleOwner) {
            albumsAdapter?.submitList(it)
        }
        viewModel.selectedAlbumLiveData.observe(viewLifecycleOwner) { album ->
            requireView().findViewById<TextView>(R.id.gallery_album_name).text = album.title
            // The chosen album goes to every registered page, not only the current one.
            pages.forEach { page -> page.onMediaSelected(album) }
        }
        viewModel.mediaItemsLiveData.observe(viewLifecycleOwner) { selections ->
            page?.onSelectionChanged(selections)
            updateSelectionState()
        }
        viewModel.maxReachedEvent.observe(viewLifecycleOwner) { event ->
            event?.getContentIfNotHandled()?.let { count ->
                showSnackbar(resources.getQuantityString(R.plurals.ve_gallery_max_limit, count, count))
            }
        }
    }


    private fun setupAlbums() {
        layoutInflater.inflate(R.layout.ve_gallery_albums_list, requireView().findViewById<FrameLayout>(R.id.galleryAlbumsListContainer), true)
        // Keeps the albums list above the screen until it is shown
        with(requireView().findViewById<FrameLayout>(R.id.albumsParentView)) {
            // Before the first layout measuredHeight is zero, so the shift waits for the next
            // layout unless a valid measure already exists.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) translationY = measuredHeight.toFloat() * -1
            else doOnNextLayout { it.translationY = it.measuredHeight.toFloat() * -1 }
        }
        with(requireView().findViewById<RecyclerView>(R.id.gallery_album_list)) {
            layoutManager = LinearLayoutManager(context)
            // Picking an album while the list is open selects it and then closes the list through
            // toggleAlbums.
            adapter = AlbumsAdapter(durationFormatter) { album ->
                viewModel.selectAlbum(album)
                toggleAlbums()
            }
        }
    }

    private fun setupAutocut() {
        if (viewModel.isAutoCutEnabled) {
            requireView().findViewById<Group>(R.id.autocutGroup).isVisible = true
            // The local injects are lazy and are resolved by value when the adapter is built.
            val durationFormatter = inject<ImageLoader> { parametersOf(this) }
            val durationHelper = inject<DurationFormatter2>(named("galleryDurationFormatter"))
            requireView().findViewById<RecyclerView>(R.id.rv_selected_items).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.rv_selected_items).adapter = SelectedItemsAdapter(durationFormatter.value, durationHelper.value) { removeSelection(it) }
            // Every relayout of the bottom panel reports its new height to the current page.
            requireView().findViewById<View>(R.id.galleryNextParentView).addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                page?.onItemPositionChanged(v.height)
            }
        }
        else {
            requireView().findViewById<Group>(R.id.commonBottomButtonsGroup).isVisible = true
        }

    }

    private fun setupButtons() {

        // Goes through the dispatcher, so the on-screen back arrow follows the same
        // backPressedCallback path as the system back.
        requireView().findViewById<AppCompatImageView>(R.id.galleryBackView).safeClick { activity?.onBackPressedDispatcher?.onBackPressed() }
        if (viewModel.isAutoCutEnabled) {
            // Centers the label with horizontal padding
            requireView().findViewById<TextView>(R.id.autocutButtonView).apply {
                if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                    // The label width is estimated as textSize times the character count; for
                    // width 300, textSize 20 and 5 characters, 100 px of padding goes on each
                    // side.
                    val roomToPad = width - textSize * text.length
                    (roomToPad / 2).toInt().let { setPadding(it, 0, it, 0) }
                }
                else doOnNextLayout {
                    val roomToPad = width - textSize * text.length
                    (roomToPad / 2).toInt().let { setPadding(it, 0, it, 0) }
                }
            }

            requireView().findViewById<TextView>(R.id.autocutButtonView).setOnClickListener { onAutocutClick(it) }
            // Both modes share nextClickListener, but in autocut mode it is bound to the autocut
            // next button instead of the normal one.
            requireView().findViewById<TextView>(R.id.autocutNextButtonView).safeClick(block = nextClickListener)
        }
        else {
            requireView().findViewById<TextView>(R.id.galleryNextButtonView).safeClick(block = nextClickListener)
        }
        requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer).safeClick {
            toggleAlbums()
        }
    }

    /**
     * Declared as a property, so it is already set when setupButtons binds it during
     * onViewCreated.
     */
    private val nextClickListener: (View) -> Unit = {
        if (!viewModel.isPreviewAvailable()) {
            val selections = viewModel.selectedMedia
            val isValidSelection = selections.size >= args.minItems
            // Too few items only shows the minimum-count message; otherwise the source URIs go to
            // the handler under the mode from the arguments.
            if (!isValidSelection) {
                showMinCountMessage()
            }
            else {
                val uris = selections.map { it.sourceUri }
                resultHandler?.onUrisSelected(args.mode, uris)
            }
        }
    }

    private fun onAutocutClick(view: View) {
        // Nothing happens while a preview is available, matching nextClickListener.
        if (viewModel.isPreviewAvailable()) return

        val selections = viewModel.selectedMedia
        val isValidSelection = selections.size >= args.minItems
        // The count check comes before the duration check, so a selection that is both too small
        // and too long shows only the count message.
        when {
            !isValidSelection -> showMinCountMessage()
            !viewModel.isDurationValid() -> showDurationMessage()
            else -> {
                val uris = selections.map { it.sourceUri }
                // Always reports GalleryMode.AUTOCUT, whatever mode the arguments hold.
                resultHandler?.onUrisSelected(GalleryMode.AUTOCUT, uris)
            }
        }
    }

    private fun setupPager() {
        // The order fixes the pager positions: video first, then image. With only images supported
        // the list is just Image.
        val types = mutableListOf<MediaType>().apply {
            if (args.supportsVideo) add(MediaType.Video)
            if (args.supportsImage) add(MediaType.Image)
        }
        requireView().findViewById<ViewPager2>(R.id.gallery_pager).apply { adapter = GalleryPagerAdapter(args.mode, childFragmentManager, viewLifecycleOwner.lifecycle, types.toList()) }

        setupTabColors()
        setupTabs()
        // The tab strip is shown only when both media types are supported, since a single page
        // needs no tabs.
        requireView().findViewById<TabLayout>(R.id.galleryTabs).isVisible = args.supportsVideo && args.supportsImage
    }

    private fun setupTabs() {
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.galleryTabs),
            requireView().findViewById<ViewPager2>(R.id.gallery_pager)
        ) { tab, position -> tab.configureTab(position) }.attach()
    }

    private fun TabLayout.Tab.configureTab(position: Int) {
        // The tab position indexes the adapter's media types; a missing adapter gives an empty
        // title.
        text = mediaPagerAdapter?.getMediaTypes()?.get(position)
            ?.let { titleFor(it) }.orEmpty()
    }

    private fun titleFor(type: MediaType): String = when (type) {
        MediaType.Image -> getString(R.string.gallery_tab_title_image)
        MediaType.Video -> getString(R.string.gallery_tab_title_video)
        else -> throw IllegalArgumentException("Unknown MediaType for Gallery")
    }

    private fun setupTabColors() {
        // The theme attribute is resolved to a resource id first; if no color state list comes
        // back, the default tab colors stay.
        ContextCompat.getColorStateList(requireContext(), requireContext().getThemeColor(R.attr.audioBackgroundColor))?.let {
            requireView().findViewById<TabLayout>(R.id.galleryTabs).tabTextColors = it
        }
    }

    private fun hideAlbums() {
        // Closing the list brings the normal next button back to the state the current count
        // allows.
        setNextActivated(viewModel.selectedMedia.size >= args.minItems)
        requireView().findViewById<ImageView>(R.id.caret).setImageResource(R.drawable.ve_gallery_ic_caret)
        val hideAnimator = createHideAnimator(requireView().findViewById<FrameLayout>(R.id.albumsParentView))
        // The title container is made not clickable by the first lambda and clickable again by the
        // second, so a tap cannot start the opposite animation halfway. The second lambda uses a
        // null-checked view so it does not throw once the view is gone.
        arrayOf(hideAnimator).cancellable(
            250L,
            { requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer).isClickable = false },
            {
                view?.findViewById<LinearLayout>(R.id.galleryTitleViewContainer)?.isClickable = true
                view?.findViewById<FrameLayout>(R.id.albumsParentView)?.isVisible = false
            },
            0L,
            { }
        )
    }

    private fun showAlbums() {
        // The normal next button stays inactive while the album list is open, and the albums are
        // prepared before it shows.
        setNextActivated(false)
        viewModel.prepareAlbums()
        requireView().findViewById<ImageView>(R.id.caret).setImageResource(R.drawable.ve_gallery_ic_album_caret_up)
        val showAnimator = createShowAnimator(requireView().findViewById<FrameLayout>(R.id.albumsParentView))
        arrayOf(showAnimator).cancellable(
            250L,
            {
                // The panel is made visible in the first lambda so the show animation has
                // something to draw.
                requireView().findViewById<FrameLayout>(R.id.albumsParentView).isVisible = true
                requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer).isClickable = false
            },
            { view?.findViewById<LinearLayout>(R.id.galleryTitleViewContainer)?.isClickable = true },
            0L,
            { }
        )
    }

    private fun showDurationMessage() {
        val message = getString(R.string.ve_gallery_duration_alert, viewModel.getDurationLimit())
        showSnackbar(message)
    }

    private fun showMinCountMessage() {
        // The plural form is chosen by minItems and the same number is formatted in, so a minItems
        // of 3 picks the "other" form with 3 in it.
        val minMessageFormat = resources.getQuantityText(R.plurals.ve_gallery_min_warning, args.minItems).toString()
        val message = String.format(minMessageFormat, args.minItems)
        showSnackbar(message)
    }

    private fun showSnackbar(message: String) {
        // The snackbar is anchored to the album list container.
        showSnackbar(requireView().findViewById<FrameLayout>(R.id.galleryAlbumsListContainer), message)
    }

    private fun setNextActivated(active: Boolean) {
        // Touches only the normal next button; updateNextButtons handles the autocut buttons.
        requireView().findViewById<TextView>(R.id.galleryNextButtonView).isActivated = active
    }

    private fun toggleAlbums() {
        // The panel's visibility is the only open or closed state; hideAlbums sets it false once
        // its second lambda runs.
        if (requireView().findViewById<FrameLayout>(R.id.albumsParentView).isVisible) hideAlbums() else showAlbums()
    }

    private fun updateNextButtons(enabled: Boolean) {
        if (viewModel.isAutoCutEnabled) {
            requireView().findViewById<TextView>(R.id.autocutNextButtonView).isActivated = enabled
            requireView().findViewById<TextView>(R.id.autocutButtonView).isActivated = enabled
        }
        else {
            requireView().findViewById<TextView>(R.id.galleryNextButtonView).isActivated = enabled
        }
    }

    private fun notifyAutocutItems(items: List<GalleryResource>) {
        // A copy is submitted so later changes to the view model's list do not alter what the
        // adapter got.
        val newItems: List<GalleryResource> = ArrayList(items)
        galleryAdapter?.let { adapter ->
            val shouldScroll = items.size > adapter.currentList.size
            adapter.submitList(newItems) {
                scrollToLastIfGrew(shouldScroll, newItems)
            }
        }
    }

    private fun scrollToLastIfGrew(grew: Boolean, newItems: List<GalleryResource>) {
        if (grew) requireView().findViewById<RecyclerView>(R.id.rv_selected_items).scrollToPosition(newItems.size - 1)
    }

    override fun setListener(listener: GallerySelectionListener) {
        // The new listener joins the set and becomes the current page, so later selection and
        // height updates go to it.
        pages.add(listener)
        albumsListenerRef = WeakReference(listener)
        // Replays the current album, the bottom panel height and the current selection so a page
        // that registers late catches up at once.
        viewModel.selectedAlbumLiveData.value?.let { page?.onMediaSelected(it) }
        requireView().findViewById<View>(R.id.galleryNextParentView).apply {
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                page?.onItemPositionChanged(height)
            }
            else {
                // A one-shot listener removes itself on the first layout and reports the height
                // once the panel has one.
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        page?.onItemPositionChanged(v.height)
                    }
                })
            }
        }
        viewModel.mediaItemsLiveData.value?.let { page?.onSelectionChanged(it) }
    }

    override fun toggleSelection(gr: GalleryResource): Boolean {
        // Delegates to the view model; nothing is changed here.
        return viewModel.isSelected(gr)
    }

    override fun onStart() {
        super.onStart()
        with(requireActivity()) {
            // Without the media permissions the fragment pops itself off the activity's back stack
            // instead of loading media.
            if (checkPermissions(permissions)) {
                viewModel.prepareMediaData(allMediaTitle)
            }
            else {
                supportFragmentManager.popBackStack()
            }
        }
        // Runs whether or not permissions were granted, reloading the selection saved in onPause.
        viewModel.refreshSelectedMedia()
    }

    companion object {

        fun newInstance(args: GalleryPagerArgs) = GalleryFragment2().apply {
            // Uses the same key that the args getter reads.
            arguments = bundleOf("EXTRA_ARGUMENTS" to args)
        }
    }
}
