/*
 * A radio button that, after its normal drawing, paints a text label centred in the view using its
 * current text colour and size.
 */
package com.fenriro.sdk.gallery.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton

/**
 * A radio button that draws the item's selection number over its centre.
 */
class RadioButtonWithNumber @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatRadioButton(context, attrs) {

    private var serialNumber = ""
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /**
     * Does not invalidate the view, so the new text appears on the next redraw.
     */
    fun setSerialNumber(number: String) {
        serialNumber = number
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An empty string draws nothing extra.
        if (serialNumber.isEmpty()) return
        numberPaint.color = currentTextColor
        numberPaint.textSize = textSize
        // Because ascent is negative, this centres the glyphs vertically; for example height 100,
        // ascent -30 and descent 10 give a baseline of 60.
        val baseline = height / 2f - (numberPaint.descent() + numberPaint.ascent()) / 2f
        canvas.drawText(serialNumber, width / 2f, baseline, numberPaint)
    }
}
