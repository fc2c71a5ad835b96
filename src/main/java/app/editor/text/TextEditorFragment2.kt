/*
 * Edits a text overlay and, when the editor is dismissed, turns the typed lines into a bitmap
 * handed to an EffectEditorListener. The listener is taken at attach from the parent fragment or
 * the host context, and it is dropped at detach. On view creation the length limit is applied, and
 * any existing effect's text, alignment, colors and fill are put back into the views. Fonts arrive
 * later from the shared view model. On dismissal the current settings are rendered at four times
 * the on-screen size, and the result either replaces the old effect with recentred coordinates or
 * is reported as a new frame.
 */
package app.editor.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Bundle
import android.text.InputFilter
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.ui.widget.AutoSizeEditText
import com.fenriro.sdk.veui.ui.widget.EditorTextActionsView
import editor.EditorViewModel
import extensions.asObservable
import graphics.TextBitmapRenderer
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.textoverlay.TextOnVideoAppearanceParams
import app.editor4.Alignment
import app.editor4.EffectEditorListener
import veui.R

class TextEditorFragment2 : TextEditorFragment() {

    companion object {
        fun newInstance(): TextEditorFragment2 = TextEditorFragment2()
    }

    /**
     * Null before attach, after detach, or when no host implements the interface, so every call on
     * it is null-safe.
     */
    private var effectChangeHandler: EffectEditorListener? = null
    /**
     * Scoped to the activity, so this fragment shares the instance with other users of the same
     * activity.
     */
    private val viewModel: EditorViewModel by viewModel(ownerProducer = { requireActivity() })
    /**
     * Read by restoreEffect, observeFonts and onEditorDismissed. When it is non-null, dismissal
     * updates this effect instead of reporting a new frame.
     */
    var effect: FenneNor.TextEffect? = null
    /**
     * Ratio of the requested text size to the size actually drawn. It stays 1 unless
     * renderTextBitmap caps a size above 256.
     */
    private var textScale = 1f

    override val supportsAppearanceParams: Boolean
        get() = true

    private fun renderTextBitmap(
        tv: EditText,
        actualTextSize: Float,
        actualPadding: Float,
        actualCornerRadius: Float
    ): Bitmap {

        // Splits the text along the widget's own line layout so the bitmap breaks lines where the
        // screen does. Newline characters are dropped from each line.
        val textLines = ArrayList<String>()
        val layout = tv.layout
        for (i in 0 until tv.lineCount) {
            val start = layout.getLineStart(i);
            val end = layout.getLineEnd(i)
            tv.text?.subSequence(start, end)?.toString()?.replace("\n", "")?.let { textLines.add(it) }
        }

        // Caps the drawing size at 256. Example: a requested 320 is drawn at 256 with textScale
        // 1.25, and padding and corner radius are divided by the same 1.25 to keep their
        // proportions.
        val MIN_TEXT_SIZE = Math.min(actualTextSize, 256f)
        textScale = actualTextSize / MIN_TEXT_SIZE

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = MIN_TEXT_SIZE
            // Color and typeface are read from the on-screen input so the bitmap matches it.
            color = requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText).currentTextColor
            typeface = requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText).typeface
        }

        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // alternateTextColor holds a color resource id, which is resolved here into the fill
            // color.
            color = ContextCompat.getColor(requireContext(), alternateTextColor)
        }

        val is_text_fill_background =
            requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).textFillBackground

        val textAlignment =
            requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).currentTextAlignment.value

        val textBitmap =
            TextBitmapRenderer.render(
                textLines,
                textPaint,
                backgroundPaint,
                is_text_fill_background,
                textAlignment,
                actualPadding / textScale,
                actualCornerRadius / textScale
            )
        return textBitmap
    }

    override fun onEditingFinished() {
        requestClose()
        effectChangeHandler?.onReset()
    }

    override fun onEditorDismissed() {
        val oldEffect = effect

        val config = buildTextParams()
        // Empty text never produces a bitmap. An existing effect is hidden, and a new one is
        // simply dropped.
        if (config.text.isEmpty()) {
            oldEffect?.also {
                effectChangeHandler?.onEffectHidden(it)
            }

            return
        }

        // Renders at four times the view's sizes. Example: a 40px text size becomes 160, which
        // stays under the 256 cap in renderTextBitmap.
        val SCALE_FACTOR = 4f
        val ie = requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText)

        val actualTextSize = ie.textSize * SCALE_FACTOR
        val actualPadding = defaultCornerRadius * SCALE_FACTOR
        val actualCornerRadius = ie.computeTextBackgroundRadius() * SCALE_FACTOR

        val textBitmap =
            renderTextBitmap(ie, actualTextSize, actualPadding, actualCornerRadius)

        if (oldEffect != null) {
            val coordinates = oldEffect.coordinates
            // Half the change in size on each axis. Subtracting it from x and y keeps the new
            // bitmap centred where the old one was. Example: an old width of 300 and a new bitmap
            // 400 wide give 50, so x moves left by 50.
            val imagePadding = (textBitmap.getWidth() - coordinates.width) / 2
            val imagePaddingY = (textBitmap.getHeight() - coordinates.height) / 2

            // An 80% share of the preview width. It is used only when the shifted box would start
            // left of zero.
            val maxImageWidth = viewModel.previewSize.width * 0.8f

            var scale = 1.0f
            // Shrinks only when the box would cross the left edge, the bitmap is wider than the
            // limit, and no divisor is zero. Example: a limit of 800, an old scale of 1 and a
            // width of 1000 give 0.8, so the stored scale becomes 0.8.
            if (coordinates.x - imagePadding < 0f && textBitmap.getWidth()
                    .toFloat() != 0f && coordinates.scale != 0f && textBitmap.getWidth()
                    .toFloat() > maxImageWidth
            ) {
                scale = maxImageWidth * 1.0f / (coordinates.scale * textBitmap.getWidth().toFloat())
            }

            // Width and height become the new bitmap's size, and rotation is kept as it was.
            val correctedCoordinates = FenneNorCoordinatesParams(
                coordinates.x - imagePadding,
                coordinates.y - imagePaddingY,
                textBitmap.getWidth().toFloat(),
                textBitmap.getHeight().toFloat(),
                coordinates.scale * scale,
                coordinates.rotation
            )

            val updatedEffect = oldEffect.copy(
                coordinates = correctedCoordinates,
                textParams = config,
                bitmap = textBitmap
            )
            effectChangeHandler?.onEffectShown(updatedEffect)
        } else {
            // With no prior effect, the frame is sent with textScale times 0.25, which is the
            // inverse of the fourfold enlargement. Example: a 320 request gives textScale 1.25 and
            // a factor of 0.3125.
            effectChangeHandler?.onFrameCaptured(textBitmap, config, textScale * 0.25f)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Needs viewLifecycleOwner, so it runs only once the view exists.
        observeFonts()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Prefers the parent fragment, then the host context. Otherwise it logs and leaves the
        // listener null.
        effectChangeHandler = when {
            parentFragment is EffectEditorListener -> parentFragment as EffectEditorListener
            this.context is EffectEditorListener -> this.context as EffectEditorListener
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(
                    javaClass.simpleName,
                    "Can not get ${EffectEditorListener::class.java.simpleName} callback"
                )
                null
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        viewModel.refreshThumbnails()
        // Runs after setupViews, so the restored text passes through the length filter added
        // there.
        restoreEffect()
        updateInputState()
    }

    override fun onDetach() {
        super.onDetach()
        effectChangeHandler = null
    }

    private fun setupViews() {
        // -1 means no limit. Otherwise a length filter is appended to the existing filters instead
        // of replacing them.
        val maxLength = viewModel.editorConfig.maxTextLength
        if (maxLength != -1) {
            requireView().findViewById<EditText>(R.id.editorTextInputText).apply {
                filters = filters + InputFilter.LengthFilter(maxLength)
            }
        }
    }

    private fun restoreEffect() {
        // There is nothing to restore without an effect or its saved text settings.
        val oldEffect = effect ?: return
        val config = oldEffect.textParams ?: return
        requireView().findViewById<EditText>(R.id.editorTextInputText).apply {
            setText(config.text)
            // Puts the cursor at the end of the restored text.
            setSelection(config.text.length)
        }
        requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).apply {
            currentTextAlignment = Alignment.fromIndex(config.alignmentType)
        }
        currentTextColor = config.foregroundColorRes
        alternateTextColor = config.backgroundColorRes
        requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).textFillBackground =
            config.isTextFillBackground
    }

    /**
     * typefaceIndex and textFontName come from the adapter's highlighted row, so they are -1 and
     * empty while no font is highlighted.
     */
    private fun buildTextParams(): TextOnVideoAppearanceParams = TextOnVideoAppearanceParams(
        text = inputText,
        alignmentType = requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).currentTextAlignment.index,
        foregroundColorRes = currentTextColor,
        backgroundColorRes = alternateTextColor,
        typefaceIndex = typefaceAdapter.selectedTypefaceIndex,
        isTextFillBackground = requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView).textFillBackground,
        textFontName = typefaceAdapter.selectedFontName,
        false,
    )

    private fun observeFonts() {
        // Once each list is applied, the font is matched to the saved name, ignoring case, with
        // the first font as fallback. When no name was saved, the saved index is clamped to the
        // list. Example: a saved index of 7 with 5 fonts applies index 4. An empty list applies
        // nothing.
        viewModel.musicSources.asObservable().observe(viewLifecycleOwner) { list ->
            typefaceAdapter.submitList(list) {
                if (list.isNotEmpty()) {

                    val textFontName = effect?.textParams?.textFontName ?: ""
                    if (textFontName.isNotEmpty()) {
                        val previousFont =
                            list.firstOrNull { it.name.equals(textFontName, ignoreCase = true) }
                        applyTypeface(previousFont ?: list[0])
                    } else {
                        val typefaceIndex = effect?.textParams?.typefaceIndex ?: 0
                        applyTypeface(list[typefaceIndex.coerceIn(0, list.lastIndex)])
                    }
                }
            }
        }
    }
}
