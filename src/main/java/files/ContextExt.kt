/*
 * Context helpers for getting a layout inflater, resolving theme attributes and dimensions,
 * showing short toasts and checking runtime permissions for reading device media.
 */
package files

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.Toast
import androidx.core.content.ContextCompat

val Context.inflater: LayoutInflater
    get() = LayoutInflater.from(this)

fun Context.inflater(): LayoutInflater = LayoutInflater.from(this)

val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)

/**
 * The resource the theme attribute points at, or 0 when the theme does not set it.
 */
fun Context.resolveAttrResId(attrResId: Int): Int {
    val value = TypedValue()
    // resolveAttribute follows references, so the final resource id is returned.
    return if (theme.resolveAttribute(attrResId, value, true)) value.resourceId else 0
}

/**
 * An attribute is resolved against the theme; any other resource id is returned as it is.
 */
fun resolveIcon(context: Context, resId: Int): Int =
    if (resId != 0 && context.resources.getResourceTypeName(resId) == "attr") {
        // The 0 check comes first because getResourceTypeName throws for an id it cannot find.
        context.resolveAttrResId(resId)
    } else {
        resId
    }

fun Context.getDimenFloat(dimenResId: Int, defaultValue: Float): Float {
    val value = TypedValue()
    try {
        // A missing resource throws NotFoundException, which yields the default.
        resources.getValue(dimenResId, value, true)
    } catch (e: Resources.NotFoundException) {
        return defaultValue
    }
    // A float is returned as it is, and a dimension is converted to pixels. For example, 8dp at
    // density 2 gives 16f. Any other type falls back to the default.
    return when (value.type) {
        TypedValue.TYPE_FLOAT -> value.float
        TypedValue.TYPE_DIMENSION -> value.getDimension(resources.displayMetrics)
        else -> defaultValue
    }
}

fun Context.showToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun Context.showToast(textResId: Int) = Toast.makeText(this, textResId, Toast.LENGTH_SHORT).show()

/**
 * An empty array gives true.
 */
fun hasPermissions(context: Context, permissions: Array<String>): Boolean = permissions.all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

fun Activity.hasPermissions(permissions: Array<String>): Boolean = hasPermissions(this, permissions)

/**
 * Read access to the videos and images on the device.
 */
fun requiredPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33, storage reading is split into per-media permissions.
        arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

fun Handler.runDelayed(delayMs: Long, block: () -> Unit) {
    // Swaps the argument order of postDelayed so that the block can be a trailing lambda.
    postDelayed(block, delayMs)
}
