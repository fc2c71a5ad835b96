/*
 * Lays out rows in which a row may hold an ItemPickerView and a TitledImageView icon, and sizes
 * itself as a picker column plus an icon column. onMeasure first lets LinearLayout measure the
 * children, then finds the widest picker and the icon column width. It then sets start margins so
 * that titled icons, and the first non-icon child of other rows, centre in the icon column, and
 * finally sets its own width. Margin changes go through setLayoutParams, which requests another
 * layout pass.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import app.media.picker.MeasuredTitledImageFilter
import app.media.picker.NonTitledImageFilter
import app.ui.R
import com.fenriro.sdk.core.ui.widget.TitledImageView

internal class CustomIconsContainerLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Returns the max width of [ItemPickerView]'s for all parent views
     */
    private fun getMaxPickerWidth(): Int = children.filterIsInstance<ViewGroup>().maxOf {
        it.children.firstOrNull{ view -> view is ItemPickerView }?.measuredWidth ?: 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Widest ItemPickerView among the direct children of ViewGroup children, or 0 when there
        // is none. maxOf throws NoSuchElementException if no child is a ViewGroup.
        val pickerIconsSize = children.filterIsInstance<ViewGroup>()
            .maxOf {
                it.children.firstOrNull { view -> view is ItemPickerView }?.measuredWidth ?: 0
            }

        // Widest icon, limited to the picker width when a picker is present
        var clMaxWidth = 0
        children.forEach { child ->
            val iconWidth = when (child) {
                is TitledImageView -> child.measuredWidth
                is ViewGroup -> child.children.firstOrNull { view -> view is TitledImageView }?.measuredWidth ?: 0
                else -> 0
            }
            // The net result is min(widest icon, picker width). For picker 100 with icons 80, 120
            // and 90, the value goes to 80, then 100, and stays at 100.
            if (pickerIconsSize != 0 && iconWidth > pickerIconsSize) {
                clMaxWidth = pickerIconsSize
                return@forEach
            }
            if (iconWidth > clMaxWidth) {
                clMaxWidth = iconWidth
            }
        }

        // Center each icon in the icon column placed after the picker column
        children.filter(MeasuredTitledImageFilter)
            .forEach { view ->
                view.updateLayoutParams<MarginLayoutParams> {
                    // The margin skips the picker column and centres the icon in the icon column.
                    // For picker 100, column 100 and icon 60, it is 100 + 20 = 120. Integer
                    // division rounds odd gaps down.
                    marginStart = pickerIconsSize + (clMaxWidth - view.measuredWidth) / 2
                }
            }

        children.filter(NonTitledImageFilter)
            .forEach { view ->
                if (view !is ViewGroup) return@forEach

                // Takes the icon's width and the gap on each side of its inner image. A row with
                // no icon yields (0, 0).
                val (pickerIconWidth, pickerIconPadding) = view.children
                    .firstOrNull { it is TitledImageView }
                    ?.let {
                        // Throws IllegalArgumentException if the icon has no R.id.imageView.
                        val padding = requireNotNull(it.findViewById<View>(R.id.imageView))

                        Pair(it.measuredWidth, (it.measuredWidth - padding.measuredWidth) / 2)
                    } ?: (0 to 0)

                // Align the first non-icon child with the centered icon
                view.children.firstOrNull { it !is TitledImageView }?.updateLayoutParams<MarginLayoutParams> {
                    // For an 80-wide icon with a 60-wide image, the padding is 10. With a 100
                    // column the margin becomes 10 + 10 = 20.
                    marginStart = pickerIconPadding + (clMaxWidth - pickerIconWidth) / 2
                    marginEnd = 0
                }
            }

        // The width is the picker column plus the icon column. The height keeps the value
        // LinearLayout measured.
        setMeasuredDimension(pickerIconsSize + clMaxWidth, MeasureSpec.getSize(measuredHeight))
    }
}
