/*
 * Shows saved drafts in a grid and passes a chosen draft to a result handler found at attach time.
 * The view model supplies two streams: a draft list, which feeds the adapter and toggles an empty
 * description, and one-off effects. Item clicks and popup actions go to the view model, which
 * answers with effects that either open a removal confirmation or deliver a ready draft to the
 * handler.
 */
package app.drafts

import a7.R.attr as AttrIds
import a7.R.dimen as DimenRes
import a7.R.id as DraftIds
import a7.R.layout as DraftLayouts
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alert.DialogHost
import app.draft2.Draft
import app.draft2.DurationFormatter2
import app.draft2.OnDraftResultHandler
import app.editor3.DraftNameFormatter
import app.effects.media.ConfirmDialogAction
import app.effects.media.ImageLoader
import app.ui.BaseInsetsFragment
import app.ui.SpacingItemDecoration
import app.ui2.GridColumns
import androidx.lifecycle.asLiveData as collect
import files.setOnClick
import java.lang.ref.WeakReference
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

internal class DraftsFragment : BaseInsetsFragment() {

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window and any
     * DraftReady effect arriving then is dropped.
     */
    var resultHandler: OnDraftResultHandler? = null
        private set

    companion object {
        fun newInstance(): DraftsFragment {
            return DraftsFragment()
        }
    }

    /**
     * The injection is lazy and resolves on first access, which is adapter creation in
     * onViewCreated; requireActivity would throw if this happened while detached.
     */
    private val draftsStore: ImageLoader by inject {
        parametersOf(requireActivity())
    }

    private val dialogController: DialogHost by inject()

    private val viewModel: DraftsViewModel by viewModel()

    private val draftsRepository: DraftNameFormatter by inject()

    /**
     * Created once per fragment instance and reused when the view is recreated; NONE is used
     * because it is only touched from main-thread view callbacks.
     */
    private val adapter by lazy(LazyThreadSafetyMode.NONE) {
        DraftListAdapter(draftsStore, durationFormatter, draftsRepository, this::onDraftClicked, this::onDraftOptionsClicked)
    }

    private val durationFormatter: DurationFormatter2 by inject(named("draftDurationFormatter"))

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment takes precedence over the host context as result handler
        resultHandler = when {
            getParentFragment() is OnDraftResultHandler -> getParentFragment() as OnDraftResultHandler
            getContext() is OnDraftResultHandler -> getContext() as OnDraftResultHandler
            // A null context leaves no handler, so draft results are ignored rather than crashing.
            getContext() == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(javaClass.simpleName, "Can not get ${OnDraftResultHandler::class.java.simpleName} callback")
                null
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter lives as long as the fragment, so it is detached here to stop it keeping the
        // destroyed RecyclerView alive.
        requireView().findViewById<RecyclerView>(DraftIds.draftsRecyclerView).adapter = null
    }

    override fun onDetach() {
        super.onDetach()
        resultHandler = null
    }

    override val layoutId: Int
        get() = DraftLayouts.draftsFragment

    /**
     * The view is looked up on each read, so this is only valid while the fragment has a view.
     */
    override val viewsFlow: Sequence<View>
        get() = sequenceOf(
                requireView().findViewById<TextView>(DraftIds.draftsEmptyView)
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupDraftsList()

        observeDrafts()
    }

    private fun setupDraftsList() {
        requireView().findViewById<AppCompatImageView>(DraftIds.draftsBackView).setOnClick {
            getActivity()?.onBackPressed()
        }

        val recyclerView = requireView().findViewById<RecyclerView>(DraftIds.draftsRecyclerView)
        // The column count comes from the columnWidth theme attribute measured against the
        // available width.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, GridColumns.calculate(recyclerView.context, AttrIds.columnWidth))
        val spacing = recyclerView.resources.getDimensionPixelSize(DimenRes.draftsSpacing)
        recyclerView.addItemDecoration(SpacingItemDecoration(spacing))
        recyclerView.adapter = adapter
    }

    private fun observeDrafts() {
        // Each emission replaces the list; an empty list hides the RecyclerView and shows the
        // description, and any non-empty list does the reverse.
        viewModel.drafts.collect().observe(viewLifecycleOwner) { drafts ->
            adapter.submitList(drafts)
            requireView().findViewById<TextView>(DraftIds.draftsEmptyDescriptionView).visibility = if (drafts.isEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<RecyclerView>(DraftIds.draftsRecyclerView).visibility = if (drafts.isEmpty()) View.GONE else View.VISIBLE
        }

        // getContentIfNotHandled returning null skips the effect, so a redelivered event does
        // nothing.
        viewModel.events.collect().observe(viewLifecycleOwner, Observer {
            it?.getContentIfNotHandled()?.apply {
                when (this) {
                    is DraftsViewModel.Effect.ConfirmRemove -> showRemoveDialog(draft)
                    is DraftsViewModel.Effect.DraftReady -> resultHandler?.onDraftReady(draft)
                }
            }
        })
    }

    private fun onDraftClicked(draft: Draft) {
        Log.d("DraftsFragment", "Draft clicked: $draft")
        // The result arrives later as a DraftReady effect, not from this call.
        viewModel.openDraft(draft)
    }

    /**
     * The popup is anchored to the tapped item view; its open action matches a plain click, while
     * remove only requests confirmation.
     */
    private fun onDraftOptionsClicked(draft: Draft, view: View) {
        Log.d("DraftsFragment", "Draft options clicked: $draft")
        viewModel.popupFactory.createPopup(
                requireView(),
                view,
                { viewModel.openDraft(draft) },
                { viewModel.requestRemoveDraft(draft) }
        )
    }

    /**
     * The draft is deleted only on confirm; cancelling just logs and leaves the list unchanged.
     */
    private fun showRemoveDialog(draft: Draft) {
        dialogController.show(
                WeakReference(requireContext()), childFragmentManager,
                ConfirmDialogAction.REMOVE, onConfirmListener = {
            Log.d("DraftsFragment", "Remove draft: $draft")
            viewModel.removeDraft(draft)
        }, onCancelListener = {
            Log.d("DraftsFragment", "Cancel draft removal: $draft")
        })
    }
}
