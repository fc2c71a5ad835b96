/*
 * Builds a row from caller-made views: setItems replaces the children and wires each one's click
 * to select it, then report it through the callback. Selection is only each child's isSelected
 * flag, true for one child at a time; setSelectedByTag selects without calling the callback.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.children

/**
 * A row of items of which one is selected; a click selects the item and reports it.
 */
class ItemPickerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var changeCallback: ((View) -> Unit)? = null

    fun setItems(items: List<View>) {
        removeAllViews()
        items.forEach { item ->
            item.setOnClickListener {
                select(item)
                // The callback is read at click time, so it may be set before or after setItems.
                changeCallback?.invoke(item)
            }
            addView(item)
        }
    }

    fun setChangeCallback(callback: (View) -> Unit) {
        changeCallback = callback
    }

    fun setSelectedByTag(tag: Any) {
        children.firstOrNull { it.tag == tag }?.let { select(it) }
    }

    private fun select(item: View) {
        children.forEach { it.isSelected = it == item }
    }
}
