/*
 * Shows a bottom sheet of equalizer presets for a music effect held in an activity-shared view
 * model, and previews the selected effect through the model's player. Clicking a preset asks the
 * model to apply it, and the model's streams then refresh the title, the list and playback. The
 * player is rebuilt for each new selection, paused and reset in onPause, started in onResume and
 * released on dismiss.
 */
package music.editor

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.editor5.R.attr as AttrIds
import app.editor5.R.layout as LayoutIds
import app.editor5.R.id as ViewIds
import app.effects.media.ImageLoader
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import files.ToastUtils
import files.onClick
import music.format.EffectTextFormatter
import effectlist.EffectState
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

class MusicEffectEditorFragment : BottomSheetDialogFragment() {

    private val model: MusicEditorViewModel by sharedViewModel()

    private val imageLoader: ImageLoader by inject { parametersOf(this) }

    /**
     * Built on first use from the main thread, so it takes no lock; a click only hands the item's
     * effect to the model.
     */
    private val adapter: EffectsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        EffectsAdapter(imageLoader){ item -> model.applyCheckableEffect(item.effect) }
    }

    companion object {
        fun newInstance(): MusicEffectEditorFragment {
            return MusicEffectEditorFragment()
        }
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(ViewIds.editTrackEqualizerRecyclerView)!!.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = this@MusicEffectEditorFragment.adapter
            // With item animations off, a resubmitted list where only the checked preset changed
            // redraws without animating.
            itemAnimator = null
        }
    }

    private fun observeViewModel() {
        // Observed with the view lifecycle, so updates stop with the view; a null selection leaves
        // the title and the player unchanged.
        model.getSelectedEffectLive().observe(viewLifecycleOwner) { effect ->
            if (effect != null) {
                findViewById<TextView>(ViewIds.editTrackTitleText)!!.text = effect.sourceTitle
                playEffect(effect)
            }
        }

        model.equalizerPresets.observe(viewLifecycleOwner) { items ->
            findViewById<RecyclerView>(ViewIds.editTrackEqualizerRecyclerView)!!.visibility =
                if (items.isNotEmpty()) View.VISIBLE else View.GONE
            adapter.submitList(items)

            // Scroll to the checked item or the one being applied
            val _current = items.firstOrNull { it.effect.isChecked || it.state == EffectState.Loading }
            // The first preset that is checked or still loading becomes the target, so [A, B
            // checked, C] gives 1, and no match falls back to 0.
            val targetPosition = _current?.let { items.indexOf(it) } ?: 0
            findViewById<RecyclerView>(ViewIds.editTrackEqualizerRecyclerView)!!.scrollToPosition(targetPosition)
        }
    }

    private fun expandBottomSheet(dialog: Dialog, di: DialogInterface) {
        val bottomSheet =
            dialog.findViewById<View>(ViewIds.bottomSheet) ?: return
        bottomSheet.requestLayout()
        // Keeping the sheet expanded and not hideable opens it at full height and stops swipes
        // from dismissing it.
        BottomSheetBehavior.from(bottomSheet).apply {
            isHideable = false
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun playEffect(effect: EditorMusicEffect) {
        model.editMusicPlayer.apply {
            // A playing source is paused and released before the new effect is prepared, so the
            // old track stops first.
            if (isPlaying()) {
                pause()
                release()
            }

            val applicationContext = requireContext().applicationContext
            prepare(applicationContext, effect)
            setSpeedRange(EffectTextFormatter.speedRange(effect))
            setFadeEffect(effect.fadeEffect)
            start()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.apply {
            setCanceledOnTouchOutside(false)
            // Expansion waits until the dialog is shown, when its sheet view exists.
            setOnShowListener { di -> expandBottomSheet(dialog, di) }
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val act = activity
        val context = requireContext()
        val theme = ToastUtils.resolveThemeAttr(context, AttrIds.editTrackTheme)

        // Inflating through a wrapper with the theme from the editTrackTheme attribute makes the
        // layout's views use that theme.
        return inflater.cloneInContext(
            ContextThemeWrapper(
                act,
                theme
            )
        ).inflate(
            LayoutIds.editTrackEffects, container, false
        )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        model.editMusicPlayer.release()
        // The model's wave job is cancelled on dismiss along with the player release.
        model.cancelWaveJob()
    }

    override fun onResume() {
        super.onResume()
        model.editMusicPlayer.apply {
            start()
            requestCurrentPositionUpdates()
        }
    }

    override fun onPause() {
        super.onPause()
        model.editMusicPlayer.apply {
            pause()
            // The reset player is started again by onResume, which also resumes position updates
            // at the default interval.
            reset()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val doneButton = findViewById<ImageView>(ViewIds.editTrackDoneBtn)
        doneButton!!.onClick { dismiss() }

        val closeButton = findViewById<ImageView>(ViewIds.editTrackCloseBtn)
        closeButton!!.onClick { dismiss() }

        setupRecyclerView()

        observeViewModel()
    }

    /**
     * Returns null before onCreateView or after the view is destroyed, so the !! callers only work
     * while the view exists.
     */
    inline fun <reified T : View> findViewById(id: Int) = view?.findViewById<T>(id)
}
