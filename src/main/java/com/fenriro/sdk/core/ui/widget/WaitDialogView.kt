/*
 * Provides a waiting overlay made of a blur view and an image view inflated from its layout.
 * setPicture shows both views with the given bitmap, while showBlurBackground shows only the blur.
 * Setting the visibility to GONE drops the displayed bitmap.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import files.layoutInflater
import app.effects.media.ImageLoader
import ui.R

class WaitDialogView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) :
    FrameLayout(context, attr, defStyle) {

    private var imageLoader: ImageLoader? = null

    /**
     * Clickable and focusable, so touches on the overlay are consumed instead of reaching the
     * views beneath. findCachedView must not be called here, because viewCache is declared below
     * and is still null while this block runs.
     */
    init {
        context.layoutInflater.inflate(R.layout.waitDialogLayout, this)
        isClickable = true
        isFocusable = true
    }

    private fun showWaitContent() {
        findCachedView<BlurView>(R.id.waitDialogBlurView).visibility = VISIBLE
        findCachedView<AppCompatImageView>(R.id.waitDialogImageView).visibility = VISIBLE
    }

    fun showBlurBackground() {
        findCachedView<BlurView>(R.id.waitDialogBlurView).visibility = VISIBLE
        findCachedView<AppCompatImageView>(R.id.waitDialogImageView).visibility = GONE
    }

    fun setPicture(picture: Bitmap) {
        findCachedView<AppCompatImageView>(R.id.waitDialogImageView).setImageBitmap(picture)
        showWaitContent()
    }

    fun setImageLoader(loader: ImageLoader) {
        this.imageLoader = loader
    }

    /**
     * Only GONE clears the bitmap; INVISIBLE keeps it, and the next setPicture supplies a new one.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == GONE) {
            findCachedView<AppCompatImageView>(R.id.waitDialogImageView).setImageBitmap(null)
        }
        super.setVisibility(visibility)
    }

    // Child views already looked up, by view id
    val viewCache: MutableMap<Int, View?> = mutableMapOf()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(viewId: Int): T {
        return viewCache.getOrPut(viewId) { findViewById(viewId) } as T
    }
}
