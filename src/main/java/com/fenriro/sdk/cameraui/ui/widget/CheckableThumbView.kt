/*
 * Shows one gallery thumbnail that draws a border and grows when its item is checked. The scales
 * and the image inset are read from XML attributes at construction. setResource must come before
 * animateScale, because both read the lateinit resource. setResource sets the border at once but
 * resets the scale to the unselected value, so the checked size appears only after animateScale.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import files.setInsets
import gallery.CheckableThumb
import resources.R

internal class CheckableThumbView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    /**
     * Calling animateScale before setResource throws UninitializedPropertyAccessException.
     */
    private lateinit var galleryResource: CheckableThumb

    private val scaleSelected: Float
    private val scaleUnselected: Float

    init {
        inflate(context, R.layout.view_checkable_thumb, this)
        val type = context.obtainStyledAttributes(attr, R.styleable.CheckableEffectView)

        // The defaults make a checked thumb 20% larger: 1.2 against 1.0.
        scaleSelected = type.getFloat(R.styleable.CheckableEffectView_selectedScale, 1.2f)
        scaleUnselected = type.getFloat(R.styleable.CheckableEffectView_unselectedScale, 1.0f)

        // A single inset value is applied on all four sides of the image. It is 0 when the
        // attribute is absent.
        type.getDimensionPixelOffset(R.styleable.CheckableEffectView_thumbInset, 0).also { margin ->
            findViewById<BorderedImageView>(R.id.thumbImageView)
                .setInsets(margin, margin, margin, margin)
        }

        // Recycled only after every attribute read, because the TypedArray must not be used
        // afterwards.
        type.recycle()
        setClipChildren(false)
    }

    fun setResource(newEffect: CheckableThumb) {
        galleryResource = newEffect
        refreshState()
    }

    private fun refreshState() {

        val frame = findViewById<BorderedImageView>(R.id.thumbImageView)
        frame.drawBorder = galleryResource.isChecked
        // Snaps to the unselected size without animation, even for a checked item.
        scaleX = scaleUnselected
        scaleY = scaleUnselected
    }

    /**
     * Animates from the current scale over 200 ms, using isChecked as it is at call time.
     */
    fun animateScale() {
        animate()
            .scaleX(if (galleryResource.isChecked) scaleSelected else scaleUnselected)
            .scaleY(if (galleryResource.isChecked) scaleSelected else scaleUnselected)
            .setDuration(200)
            .start()
    }

    companion object
}
