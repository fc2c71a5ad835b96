/*
 * Picks a text size for an edit text from a list of sizes read from XML, so that the text fits
 * within maxTextHeight. A sorted map holds each size in px with its line capacity. The capacities
 * are -1 until maxTextHeight is set, then they are computed from font metrics and rebuilt when the
 * typeface changes. Each user edit runs autoSize, which measures wrapped lines with a StaticLayout
 * built from the view's settings and applies the largest size that fits. At the smallest size, an
 * edit that adds lines beyond the capacity is undone by restoring the text saved just before it.
 * The settingText flag keeps that restore from starting another fit.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.text.Editable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText
import app.ui2.disablePaste
import uiresources.R.styleable as Styleable
import textutils.layoutAlignment
import ui.ViewUtils.setTextSizePx
import java.util.SortedMap
import kotlin.math.roundToInt

class AutoSizeEditText @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attr, defStyle) {

    private val textPaint = TextPaint()
    /**
     * True only during restoreText's own setText, so the watcher neither records lastText nor
     * refits; onTextChanged clears it.
     */
    private var settingText = false

    /**
     * Keys are text sizes in px in ascending order; values are the line capacity at maxTextHeight,
     * or -1 until a height is known.
     */
    private var textSizeToAvailableLines: SortedMap<Float, Int> = sortedMapOf<Float, Int>()

    var onKeyboardClose: () -> Unit = {}
    var onTextSizeChanged: () -> Unit = {}

    /**
     * -1 means no height yet, and autoSize does nothing until one is set. Assigning -1 or the
     * current value is ignored; a new height rebuilds the capacities and refits.
     */
    var maxTextHeight: Int = -1
        set(value) {
            if (field != value && value != -1) {
                field = value
                textSizeToAvailableLines = buildSizeToLinesMap(value)
                autoSize()
            }
        }

    init {
        with(context.obtainStyledAttributes(attr, Styleable.AutoSizeEditText)) {
            // If the attribute is missing, getIntArray throws NotFoundException and the catch
            // leaves an empty map, which turns auto-sizing off.
            val sizeArrayResId = getResourceId(Styleable.AutoSizeEditText_textSizes, -1)
            textSizeToAvailableLines = try {
                // Each integer is taken as sp and converted to px, so 20 sp at a density scale of
                // 2 becomes 40 px. Duplicate sizes collapse into one key.
                resources.getIntArray(sizeArrayResId)
                    .map { size ->
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP,
                            size.toFloat(),
                            resources.displayMetrics
                        ) to -1
                    }
                    .toMap()
                    .toSortedMap()
            } catch (err: Resources.NotFoundException) {
                Log.w("AutoSizeText", err)
                sortedMapOf()
            }

            recycle()
        }

        addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    if (!settingText) {
                        // Saves the text before each user edit so restoreText can undo it.
                        lastText = s.toString()
                    }
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!settingText) {
                        autoSize()
                    }
                    // Cleared here so that only the single setText inside restoreText is skipped.
                    settingText = false
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
        )
        disablePaste()
    }

    /**
     * Counts the lines the text would wrap into at the given size. A copy of the view's paint is
     * used, so the view's own size is not touched. On API 23 and up, break strategy, hyphenation
     * and ellipsize are applied as well.
     */
    private fun measureLineCount(text: CharSequence, suggestedTextSize: Float): Int {
        textPaint.set(paint)
        textPaint.textSize = suggestedTextSize
        // Padding is subtracted from the view width, e.g. 1080 px with 24 px padding on each side
        // gives 1032 px.
        val availableWidth = width - paddingStart - paddingEnd
        val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(
                text,
                0,
                text.length,
                textPaint,
                availableWidth
            )
                .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
                .setAlignment(layoutAlignment(this))
                .setBreakStrategy(breakStrategy)
                .setHyphenationFrequency(hyphenationFrequency)
                .setIncludePad(includeFontPadding)
                .setEllipsize(ellipsize)
                .build()
        } else @Suppress("DEPRECATION") {
            StaticLayout(
                text,
                0,
                text.length,
                textPaint,
                availableWidth,
                layoutAlignment(this),
                lineSpacingMultiplier,
                lineSpacingExtra,
                includeFontPadding
            )
        }
        return layout.lineCount
    }

    /**
     * Keeps the same size keys and replaces every capacity with one computed for the given height.
     */
    private fun buildSizeToLinesMap(availableHeight: Int) = textSizeToAvailableLines
        .mapValues { computeAvailableLines(availableHeight, it.key) }
        .toSortedMap()

    private fun computeAvailableLines(availableHeight: Int, textSize: Float): Int {
        textPaint.set(paint)
        textPaint.textSize = textSize
        // Line height in px at this size; e.g. 40 px at multiplier 1.0 with no extra spacing, in
        // 420 px, gives 10.5, rounded down to 10 lines.
        val lineHeight = textPaint.fontMetricsInt.let(textPaint::getFontMetricsInt)
        val lineSpacing = lineHeight * lineSpacingMultiplier + lineSpacingExtra
        return (availableHeight.toDouble() / lineSpacing).toInt()
    }

    private var lastText: String = ""

    private fun restoreText() {
        val pos = selectionEnd
        settingText = true
        setText(lastText)
        // Puts the cursor one position left of where it was, clamped to the restored text; a
        // cursor at 12 with 11 restored characters ends at 11.
        setSelection((pos - 1).coerceIn(0, lastText.length))
    }

    /**
     * Returns the size in px to apply, or null when no size down to the smallest listed one leaves
     * room.
     */
    private fun findFittingTextSize(text: CharSequence): Float? {
        // Sizes are tried in descending order; the first one whose measured line count fits its
        // capacity wins.
        for ((size, maxLines) in textSizeToAvailableLines.entries.reversed()) {
            if (measureLineCount(text, size) <= maxLines) {
                return size
            }
        }
        // Otherwise steps down from the largest size by 0.05 px, and here needs strictly fewer
        // lines than the capacity. Below the smallest listed size it gives up and returns null.
        var size = textSizeToAvailableLines.lastKey()
        while (size >= textSizeToAvailableLines.firstKey()) {
            if (measureLineCount(text, size) < computeAvailableLines(maxTextHeight, size)) {
                return size
            }
            // With listed sizes of 40 to 60 px, this tries 60, 59.95 and so on down to about 40,
            // which can take around 400 measurements.
            size -= 0.05f
        }
        return null
    }

    /**
     * Runs after edits, height changes and typeface changes. It is skipped until sizes, a height
     * and text are all present.
     */
    private fun autoSize() {
        val text = text
        if (textSizeToAvailableLines.isNotEmpty() && maxTextHeight != -1 && text != null) {
            // Once the height is known. At the smallest size: fewer lines than capacity re-runs the
            // fit, more lines reverts the edit, and an equal count leaves the text as is.
            if (textSize == textSizeToAvailableLines.firstKey()) {
                if (textSizeToAvailableLines.containsKey(textSize) && lineCount < textSizeToAvailableLines.getValue(
                        textSize
                    )
                ) {
                    applyTextSize(text)
                } else if (textSizeToAvailableLines.containsKey(textSize)
                    && lineCount > textSizeToAvailableLines.getValue(textSize)
                ) {
                    restoreText()
                }
            } else {
                applyTextSize(text)
            }
        }
    }

    /**
     * When nothing fits, applies the smallest size and schedules autoSize to run later. That run
     * takes the smallest-size branch, which either refits or reverts the edit.
     */
    private fun applyTextSize(text: CharSequence) {
        if (maxTextHeight != -1 && textSizeToAvailableLines.isNotEmpty()) {
            val fittingTextSize = findFittingTextSize(text)
            if (fittingTextSize != null) {
                setTextSizePx(this, fittingTextSize)
            } else {
                setTextSizePx(
                    this,
                    textSizeToAvailableLines.firstKey()
                )
                post { autoSize() }
            }
        }
    }

    /**
     * A Back key release is consumed here before the input method handles it, and is reported
     * through onKeyboardClose.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            onKeyboardClose()
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * Each setTextSize(unit, size) call notifies onTextSizeChanged after the new size is applied.
     */
    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        onTextSizeChanged()
    }

    /**
     * A new typeface changes the line height, so the capacities are rebuilt for the current height
     * and the text is fitted again.
     */
    override fun setTypeface(tf: Typeface?) {
        super.setTypeface(tf)
        // The map is still null while the superclass constructor runs
        if (textSizeToAvailableLines != null && maxTextHeight != -1) {
            textSizeToAvailableLines = buildSizeToLinesMap(maxTextHeight)
            autoSize()
        }
    }
}
