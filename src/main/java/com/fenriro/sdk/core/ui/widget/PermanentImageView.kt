package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * [AppCompatImageView] in which you can change image when the [permanentState] is false and
 * [setVisibility] works as well.
 * After you set a bitmap, drawable, or resource to [PermanentImageView] and the [permanentState]
 * is `true` this resource will not be overwritten.
 */
class PermanentImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * While true, the image setters and setBackgroundResource do nothing; setting it back to false
     * does not replay calls made in the meantime.
     */
    var permanentState = false

    override fun setImageDrawable(drawable: Drawable?) {
        if (!permanentState) {
            super.setImageDrawable(drawable)
        }
    }

    override fun setImageBitmap(bm: Bitmap?) {
        if (!permanentState) {
            super.setImageBitmap(bm)
        }
    }

    override fun setImageResource(resId: Int) {
        if (!permanentState) {
            super.setImageResource(resId)
        }
    }

    override fun setBackgroundResource(resId: Int) {
        if (!permanentState) {
            super.setBackgroundResource(resId)
        }
    }
}
