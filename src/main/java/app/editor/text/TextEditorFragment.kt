/*
 * Abstract fragment for editing overlay text: it hosts an auto-sizing input, an actions bar and
 * two horizontal panels, one for colors and one for typefaces. Color state lives in two fields: a
 * text color, and an alternate color that is drawn as the background only while fill is on. Color
 * taps, fill toggles and alignment changes all end in updateInputState, which pushes that state to
 * the input and the color highlight. Keyboard height and layout changes resize a spacer and cap
 * the text height. Back press, keyboard close and done all lead to the subclass hooks
 * onEditorDismissed and onEditingFinished.
 */
package app.editor.text

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.editor4.ColorProvider
import app.editor4.KeyboardAwareFragment
import app.textoverlay.TextOnVideoTypeface
import app.viewext.applyTextBackground
import app.viewext.getInputMethodManager
import com.fenriro.sdk.veui.ui.widget.AutoSizeEditText
import com.fenriro.sdk.veui.ui.widget.EditorTextActionsView
import org.koin.android.ext.android.inject
import resources.R.dimen as DimenRes
import resources.R.id as DraftIds
import resources.R.layout as DraftLayouts

abstract class TextEditorFragment : KeyboardAwareFragment() {

    private val layoutResId = DraftLayouts.fragmentEditorText

    /**
     * Set only by dismissEditor and never reset, so the back callback runs the dismiss hook at
     * most once; closeEditor does not check it.
     */
    private var isDismissed = false

    override val layoutId: Int
        get() = layoutResId

    override val viewsFlow: Sequence<View>
        get() = sequenceOf(
            requireView().findViewById<EditorTextActionsView>(DraftIds.editorTextActionsView)
        )

    /**
     * Each reported keyboard height becomes the height of the keyboard Space view.
     */
    override val keyboardHeightListener: (Int) -> Unit = { height ->
        setKeyboardSpaceHeight(height)
    }

    protected abstract val supportsAppearanceParams: Boolean

    protected abstract fun onEditingFinished()

    protected abstract fun onEditorDismissed()

    /**
     * On every layout change, caps the input's text height to the gap that measureKeyboardSpace
     * returns, so the cap follows the keyboard and panels.
     */
    override val layoutChangeAction: () -> Unit = {
        requireView().findViewById<AutoSizeEditText>(DraftIds.editorTextInputText).maxTextHeight =
            measureKeyboardSpace()
    }

    /**
     * Without an attached context this yields 0f, and lazy keeps whatever the first read returns.
     */
    protected val defaultCornerRadius: Float by lazy(LazyThreadSafetyMode.NONE) {
        context?.run { resources.getDimension(DimenRes.editorTextBackgroundCornerRadius) } ?: 0f
    }

    private val presenter: ColorProvider by inject()

    /**
     * Built on first access in setupViews, because measureItemSize needs resources. A tapped color
     * goes into the role the adapter highlights: with fill on it becomes the alternate
     * (background) color and the text color is derived from it; otherwise it becomes the text
     * color and the alternate is derived.
     */
    private val colorAdapter: ColorAdapter by lazy(LazyThreadSafetyMode.NONE) {
        val itemSize = measureItemSize(presenter.colorList.size)
        ColorAdapter(itemSize) { color ->
            val isTextFill = requireView().findViewById<EditorTextActionsView>(DraftIds.editorTextActionsView).textFillBackground
            if (isTextFill) {
                currentTextColor = presenter.resolveColor(color, false)
                alternateTextColor = color
            } else {
                currentTextColor = color
                alternateTextColor = presenter.resolveColor(color, true)
            }
            updateInputState()
        }.apply { submitList(presenter.colorList) }
    }

    internal val typefaceAdapter: TypefaceAdapter by lazy(LazyThreadSafetyMode.NONE) {
        TypefaceAdapter {
            applyTypeface(it)
        }
    }

    /**
     * Opening one panel hides the other, so at most one panel is open; onApply toggles the
     * typeface panel and onCancel toggles the color panel.
     */
    private val actionCallback = object : EditorTextActionsView.ActionCallback {
        override fun onApply() {
            setColorPanelVisible(false)
            setTypefacePanelVisible(
                !requireView().findViewById<LinearLayout>(DraftIds.editorTextTypefaceParentView).isVisible
            )
        }

        override fun onDone() {
            closeEditor()
        }

        override fun onCancel() {
            setTypefacePanelVisible(false)
            setColorPanelVisible(
                !requireView().findViewById<LinearLayout>(DraftIds.editorTextColorParentView).isVisible
            )
        }

        // Swaps the colors between roles so the picked color keeps its highlight. Turning fill on
        // moves the text color into the alternate slot and derives a new text color; turning it
        // off moves it back and derives a new alternate.
        override fun onFillChanged(fill: Boolean) {
            hidePanels()
            if (fill) {
                alternateTextColor = currentTextColor
                currentTextColor = presenter.resolveColor(currentTextColor, false)
            } else {
                currentTextColor = alternateTextColor
                alternateTextColor = presenter.resolveColor(alternateTextColor, true)
            }
            updateInputState()
        }

        override fun onAlignChanged() {
            hidePanels()
            updateInputState()
        }
    }

    /**
     * updateInputState passes this to ContextCompat.getColor, so it holds a color resource id.
     * Properties initialize in source order, so presenter above is ready here, and
     * alternateTextColor below reads this value.
     */
    protected var currentTextColor: Int = presenter.fallbackColor

    protected var alternateTextColor: Int = presenter.resolveColor(currentTextColor, true)

    /**
     * Returns an empty string when the field holds no text.
     */
    protected val inputText: String
        get() {
            return requireView().findViewById<AutoSizeEditText>(DraftIds.editorTextInputText).text?.toString() ?: ""
        }

    /**
     * Enabled from the start; every back press finishes editing, but the dismiss hook runs only if
     * the editor was not already dismissed.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!isDismissed) {
                dismissEditor()
            }
            onEditingFinished()
        }
    }

    protected fun requestClose() {
        getParentFragmentManager().popBackStack()
    }

    protected fun hidePanels() {
        setColorPanelVisible(false)
        setTypefacePanelVisible(false)
    }

    protected fun applyTypeface(typeface: TextOnVideoTypeface) {
        typefaceAdapter.selectTypeface(typeface)
        requireView().findViewById<AutoSizeEditText>(DraftIds.editorTextInputText).typeface = typeface.typeface
    }

    /**
     * Radius scales with the text size in pixels; for example, 48px text gives 12f.
     */
    protected fun TextView.computeTextBackgroundRadius(): Float = textSize / 4

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with this fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onStart() {
        super.onStart()
        val inputMethodManager = context?.let { getInputMethodManager(it) }
        // Asks for the keyboard each time the fragment starts; onStop hides it again using the
        // same field's window token.
        inputMethodManager?.showSoftInput(
            requireView().findViewById<AutoSizeEditText>(DraftIds.editorTextInputText),
            0
        )
    }

    override fun onStop() {
        super.onStop()
        val inputMethodManager = context?.let { getInputMethodManager(it) }
        inputMethodManager?.hideSoftInputFromWindow(
            requireView().findViewById<AutoSizeEditText>(DraftIds.editorTextInputText).windowToken,
            0
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * Unlike the back callback, this calls the dismiss hook without checking isDismissed.
     */
    open fun closeEditor() {
        dismissEditor()
        onEditingFinished()
    }

    /**
     * Returns the padding for each color item. Example: a 1080px screen with a 40px item and 8px
     * padding gives 56px slots; 30 items need 1680px, so cols = 19.29 and the fraction 0.29 gives
     * offset 0.79; 8 + 56*0.79/38.57 gives 9. With 10 items everything fits, so the result is
     * (108-40)/2 = 34.
     */
    private fun measureItemSize(itemsCount: Int): Int {
        val screenWidth = resources.displayMetrics.widthPixels
        val itemSize = resources.getDimensionPixelSize(DimenRes.colorItemSize)
        val padding = resources.getDimensionPixelSize(DimenRes.colorItemPadding)
        val colorItemSize = itemSize + padding * 2

        return if (screenWidth < colorItemSize * itemsCount) {
            // Widens the padding so the visible part of the list does not end on a whole item
            val cols = screenWidth / colorItemSize.toDouble()
            // Fractional part of the number of slots that fit across the screen.
            val rpadding = cols % 1
            // The offset always falls between 0 and 1 slot width; a fraction of exactly 0.5 keeps
            // the base padding.
            val offset = when {
                rpadding > 0.5 -> rpadding - 0.5
                rpadding < 0.5 -> rpadding + 0.5
                else -> return padding
            }
            (padding + colorItemSize * offset / (cols * 2)).toInt()
        } else {
            // Every item fits, so each one gets an equal share of the width, and the padding is
            // half of what the item leaves over.
            val spaceWidth = screenWidth / itemsCount
            (spaceWidth - itemSize) / 2
        }
    }

    /**
     * Vertical room for the text, from the actions view's bottom plus the input's top margin down
     * to the barrier's top minus the input's bottom margin. Example: actions at y=100 with height
     * 80 and 16px margins give a top of 196; a barrier at y=900 gives 900-16-196 = 688. A margin
     * counts as 0 when the params carry none.
     */
    private fun measureKeyboardSpace(): Int {
        // Reused for both screen-location reads; index 1 holds the y coordinate.
        val location = IntArray(2)
        requireView().findViewById<EditorTextActionsView>(DraftIds.editorTextActionsView).getLocationOnScreen(location)
        val editorBottonY = location[1] + requireView().findViewById<EditorTextActionsView>(DraftIds.editorTextActionsView).height
        val editText = requireView().findViewById<AutoSizeEditText>(DraftIds.editorTextInputText)
        val layoutParams = editText.layoutParams
        val topSpacing = editorBottonY + ((layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0)
        requireView().findViewById<Barrier>(DraftIds.editorTextBottomBarrier).getLocationOnScreen(location)
        val barrierTopY = location[1]
        val editText2 = requireView().findViewById<AutoSizeEditText>(DraftIds.editorTextInputText)
        val layoutParams2 = editText2.layoutParams
        val bottomSpacing = (layoutParams2 as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        return barrierTopY - bottomSpacing - topSpacing
    }

    /**
     * Wires the actions view and both lists once the view exists; the first read of colorAdapter
     * here builds it.
     */
    private fun setupViews() {
        val editorView = requireView().findViewById<EditorTextActionsView>(DraftIds.editorTextActionsView)

        editorView.actionCallback = actionCallback
        editorView.setSupportsAppearanceParams(supportsAppearanceParams)

        val colorList = requireView().findViewById<RecyclerView>(DraftIds.editorTextColorsList)
        colorList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        colorList.adapter = colorAdapter
        // With no item animator, selection changes redraw without change animations.
        colorList.itemAnimator = null

        val typefaceList = requireView().findViewById<RecyclerView>(DraftIds.editorTextTypefaceList)
        typefaceList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        typefaceList.adapter = typefaceAdapter
        typefaceList.itemAnimator = null

        requireView().findViewById<AutoSizeEditText>(DraftIds.editorTextInputText).apply {
            // Closing the keyboard goes through the activity's back dispatch, so it ends in
            // backPressedCallback.
            onKeyboardClose = {
                activity?.onBackPressed()
            }
            // The background radius depends on text size, so the background is redrawn whenever
            // the field resizes its text; the alternate color is passed only while fill is on.
            onTextSizeChanged = {
                applyTextBackground(
                    this,
                    alternateTextColor.takeIf { requireView().findViewById<EditorTextActionsView>(DraftIds.editorTextActionsView).textFillBackground },
                    defaultCornerRadius,
                    this.computeTextBackgroundRadius()
                )
            }
        }
    }

    private fun dismissEditor() {
        isDismissed = true
        onEditorDismissed()
    }

    /**
     * Also marks the panel's button activated and, when the panel is shown, scrolls the list to
     * the selected color's position.
     */
    private fun setColorPanelVisible(visible: Boolean) {
        requireView().findViewById<LinearLayout>(DraftIds.editorTextColorParentView).isVisible = visible
        requireView().findViewById<ImageView>(DraftIds.editorTextColorButton).isActivated = visible

        if (visible) {
            requireView().findViewById<RecyclerView>(DraftIds.editorTextColorsList).scrollToPosition(colorAdapter.selectedColor)
        }
    }

    private fun setTypefacePanelVisible(visible: Boolean) {
        requireView().findViewById<LinearLayout>(DraftIds.editorTextTypefaceParentView).isVisible = visible
        requireView().findViewById<ImageView>(DraftIds.editorTextTypefaceButton).isActivated = visible

        if (visible) {
            requireView().findViewById<RecyclerView>(DraftIds.editorTextTypefaceList).scrollToPosition(typefaceAdapter.selectedTypefaceIndex)
        }
    }

    private fun setKeyboardSpaceHeight(height: Int) {
        val space = requireView().findViewById<Space>(DraftIds.editorTextKeyboardSpace)

        // The cast requires the Space to sit in a ConstraintLayout; assigning the params back
        // requests a new layout.
        val params = space.layoutParams as ConstraintLayout.LayoutParams
        params.height = height
        space.layoutParams = params
    }

    /**
     * Pushes alignment bias, gravity, text color, background and highlight to the views; call it
     * after changing either color, fill or alignment.
     */
    protected fun updateInputState() {
        val editText = requireView().findViewById<AutoSizeEditText>(DraftIds.editorTextInputText)
        editText.updateLayoutParams<ConstraintLayout.LayoutParams> {
            horizontalBias = requireView().findViewById<EditorTextActionsView>(DraftIds.editorTextActionsView).currentTextAlignment.constraintBias
        }
        editText.gravity = requireView().findViewById<EditorTextActionsView>(DraftIds.editorTextActionsView).currentTextAlignment.value
        val isTextFill = requireView().findViewById<EditorTextActionsView>(DraftIds.editorTextActionsView).textFillBackground
        editText.setTextColor(ContextCompat.getColor(editText.context, currentTextColor))
        applyTextBackground(
            editText,
            alternateTextColor.takeIf { isTextFill },
            defaultCornerRadius,
            editText.computeTextBackgroundRadius()
        )
        // The highlighted swatch is the background color while fill is on, and the text color
        // otherwise.
        colorAdapter.selectColor(
            if (isTextFill) {
                alternateTextColor
            } else {
                currentTextColor
            }
        )
    }

    companion object
}
