/*
 * On view creation it gives the effect's uuid to the shared FenneNorEditorViewModel. It attaches
 * the preview surface to that model's player with the video ranges taken from the arguments, and
 * it opens the tool only on a first creation. The tools' results go to the shared EditorViewModel.
 * A callback on the child fragment manager pops this screen when a dialog tool is destroyed.
 * Clearing a caption's text asks through CaptionsDeleteDialog before the caption is removed.
 */
package app.fennenor

import android.graphics.Bitmap
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dialogs.CaptionsBottomSheet
import app.dialogs.CaptionsDeleteDialog
import app.editor.R
import app.editor.text.TextEditorFragment2
import app.editor3.StickerEffectParams
import app.editor4.EffectEditorListener
import app.editor4.ResultListener
import app.textoverlay.TextOnVideoAppearanceParams
import app.ui.BaseInsetsFragment
import app.video.VideoRangeList
import android.os.ParcelUuid
import com.fenriro.sdk.veui.domain.effects.FenneNor
import editor.EditorViewModel
import editor.sticker.StickersFragment
import ext.findEditorFragment
import interaction.InteractionBottomSheet
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlin.reflect.KClass

/**
 * The object effects' editor, opened by FenneNorEditorLauncher: the video's preview with the tool
 * of the effect's kind over it (text editor, stickers, interactions, captions), whose results it
 * hands to the editor screen. It closes when the tool does.
 */
class FenneNorEditorFragment : BaseInsetsFragment(), EffectEditorListener, ResultListener, CaptionsDeleteDialog.Callback {

    override val layoutId: Int = R.layout.fragment_fenne_nor_editor

    /**
     * Both view models are scoped to the activity, so this screen and the editor screen share the
     * same instances.
     */
    private val viewModel: FenneNorEditorViewModel by sharedViewModel()

    private val editorViewModel: EditorViewModel by sharedViewModel()

    /**
     * Looked up on every access; it is nullable, so callers use safe calls.
     */
    private val editor get() = requireActivity().supportFragmentManager.findEditorFragment()

    /** A caption whose text was cleared, until the delete dialog is answered (its close closes this). */
    private var clearedCaption: FenneNor.TextEffect? = null

    private val toolClosed = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
            // Only dialog fragments close this screen. Nothing is popped while it is detached or
            // being removed, or after its state is saved, because popBackStack throws once state
            // is saved.
            if (f is DialogFragment && isAdded && !isRemoving && !isStateSaved) parentFragmentManager.popBackStack()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = requireArguments()
        val uuid = arguments.getParcelable<ParcelUuid>(EXTRA_EFFECT_UUID)
        // The uuid is set before prepare runs; it is null when newInstance was given no effect.
        viewModel.setInitEffectData(uuid)
        viewModel.prepare()
        // Missing ranges give an empty list rather than null.
        val ranges = arguments.getParcelable<VideoRangeList>(EXTRA_VIDEO_RANGES)?.data.orEmpty()
        viewModel.attachPlayer(view.findViewById<SurfaceView>(R.id.fenneNorEditorSurfaceView).holder, ranges)
        // Registered non-recursively, so only direct children of this fragment trigger it.
        childFragmentManager.registerFragmentLifecycleCallbacks(toolClosed, false)
        // Saved captions are added one by one to the editor's text effects; the observer follows
        // the view's lifecycle.
        viewModel.savedCaptions.observe(viewLifecycleOwner) { it.getContentIfNotHandled()?.forEach(editorViewModel::addTextEffect) }
        // Skipped on restore, when the fragment manager brings back the tool itself.
        if (savedInstanceState == null) showTool(arguments.getSerializable(EXTRA_EFFECT_TYPE) as Class<*>, uuid)
    }

    /** The tool of the effect's kind; a text opened with the captions flag shows the captions sheet. */
    private fun showTool(effectType: Class<*>, uuid: ParcelUuid?) {
        // Null when no object effect has this uuid, and a non-text effect becomes null at the as?
        // cast below.
        val effect = editorViewModel.objectEffects.value?.firstOrNull { it.uuid == uuid }
        // Any other effect type opens no tool.
        when (effectType) {
            FenneNor.TextEffect::class.java -> if (requireArguments().getBoolean(EXTRA_IS_NEW)) {
                // The sheet gets half and all of the display height, for example 1000 and 2000 on
                // a display 2000 px tall.
                val height = resources.displayMetrics.heightPixels
                CaptionsBottomSheet.newInstance(height / 2, height).show(childFragmentManager, "CaptionsBottomSheet")
            } else {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fenneNorEditorToolContainer, TextEditorFragment2.newInstance().also { it.effect = effect as? FenneNor.TextEffect })
                    .addToBackStack("TextEditorFragment2")
                    .commit()
            }
            FenneNor.StickerEffect::class.java -> StickersFragment.createInstance().show(childFragmentManager, "StickersFragment")
            FenneNor.InteractionEffect::class.java -> InteractionBottomSheet.newInstance().show(childFragmentManager, "InteractionBottomSheet")
        }
    }

    override fun onDestroyView() {
        // Matches the registration made for each view in onViewCreated.
        childFragmentManager.unregisterFragmentLifecycleCallbacks(toolClosed)
        // Released with the view, because the player draws into this view's surface holder.
        viewModel.releasePlayer()
        super.onDestroyView()
    }

    override fun onReset() {
        // While a caption deletion is pending, the dialog's own close pops this screen, so reset
        // does not pop it a second time.
        if (clearedCaption == null) parentFragmentManager.popBackStack()
        editor?.onReset()
    }

    override fun onEffectShown(effect: FenneNor.TextEffect) {
        editorViewModel.addTextEffect(effect)
    }

    override fun onEffectHidden(effect: FenneNor.TextEffect) {
        // Non-caption text is removed at once; a caption stays until the dialog is answered.
        if (!FenneNorFilter.matches(effect)) return editorViewModel.removeFenneNor(effect, true)
        clearedCaption = effect
        CaptionsDeleteDialog().show(childFragmentManager, "CaptionsDeleteDialog")
    }

    override fun onConfirm() {
        // Nothing is removed when no caption is pending.
        clearedCaption?.let { editorViewModel.removeFenneNor(it, true) }
    }

    override fun onDeleteAll() {
        // Removes every caption effect; other object effects stay.
        editorViewModel.objectEffects.value.orEmpty().filter(FenneNorFilter::matches).forEach { editorViewModel.removeFenneNor(it, true) }
    }

    override fun onFrameCaptured(frame: Bitmap, effectParams: TextOnVideoAppearanceParams, frameProgress: Float) {
        editorViewModel.updateTextEffect(frame, effectParams, frameProgress)
    }

    override fun onResult(effectParams: StickerEffectParams) {
        editorViewModel.applyStickerParams(effectParams)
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
            // The effect class is stored as a Serializable Class and read back in onViewCreated
            // with getSerializable.
            arguments = bundleOf(
                EXTRA_VIDEO_RANGES to videoRanges,
                EXTRA_EFFECT_UUID to fenneNor?.uuid,
                EXTRA_EFFECT_TYPE to effectType.java,
                EXTRA_IS_NEW to isNew
            )
        }
    }
}
