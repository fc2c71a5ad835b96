/*
 * Reads one dimension or integer attribute from the style that a theme attribute names. The given
 * default is returned when that style does not set the attribute.
 */
package extensions

import android.content.Context
import android.content.res.TypedArray
import files.resolveAttrResId

/**
 * Reads attrResId from the style that the theme attribute styleAttrResId points at.
 */
private fun <T> Context.readStyle(styleAttrResId: Int, attrResId: Int, read: TypedArray.() -> T): T {
    val array = obtainStyledAttributes(resolveAttrResId(styleAttrResId), intArrayOf(attrResId))
    try {
        // Index 0 is attrResId, the only attribute requested. The TypedArray is recycled even if
        // the read throws.
        return array.read()
    } finally {
        array.recycle()
    }
}

fun Context.getStyleDimensionPixelSize(styleAttrResId: Int, attrResId: Int, defaultValue: Int): Int =
    readStyle(styleAttrResId, attrResId) { getDimensionPixelSize(0, defaultValue) }

fun Context.getStyleInt(styleAttrResId: Int, attrResId: Int, defaultValue: Int): Int =
    readStyle(styleAttrResId, attrResId) { getInt(0, defaultValue) }
