package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.ui.R
import com.fenriro.sdk.core.effects.CheckableEffect
import files.TextStyler
import files.setMargins
import kotlinx.android.synthetic.main.view_checkable_effect.view.*

/**
 * Checkbox layout to consume [com.fenriro.sdk.core.effects.CheckableEffect]
 *
 * Component consists of [effectImageView]
 * Also component has [effectTitleView] with text which defined as [com.fenriro.sdk.core.effects.CheckableEffect]'s title
 *
 * Component parameters that can be defined using xml attributes:
 *
 * * `activeScale`              Scale of component if effect is checked
 * * `normalScale`              Scale of component if effect is unchecked
 * * `borderDrawable`           Border drawable of [effectImageView]
 * * `cornerRadius`             Value of [effectImageView]'s round corner
 * * `imageMargin`              Size of [effectImageView]'s margins
 * * `titleMargin`              Size of [effectTitleView]'s margins
 * * `placement`                Placement of [effectTitleView]
 * * `inactiveTextStyle`        Text style of [effectTitleView] if effect is unchecked
 * * `activeTextStyle`          Text style of [effectTitleView] if effect is checked
 * * `imageSize`                Size of [effectImageView]
 *
 * ## See more at:
 * @see com.fenriro.sdk.core.effects.CheckableEffect
 */
class CheckableEffectView @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    // Ids match the integer values of the `placement` xml attribute. fromId throws
    // NoSuchElementException for any other id.
    enum class Placement(val id: Int) {
        ON_PREVIEW(0),
        BELOW_PREVIEW(1),
        NONE(2);

        companion object {
            fun fromId(id: Int) = values().first { it.id == id }
        }
    }

    private val activeScale: Float
    private val normalScale: Float

    // Reading effect, or calling animateScale, before effect is first set throws
    // UninitializedPropertyAccessException.
    private lateinit var checkableEffect: CheckableEffect

    private val inactiveTextStyle: Int
    private val activeTextStyle: Int

    private val placement: Placement

    companion object {}

    init {
        // Must run first: every child view used below exists only after inflation.
        inflate(context, R.layout.view_checkable_effect, this)
        val array = context.obtainStyledAttributes(attr, R.styleable.CheckableEffectView)
        // Defaults are 1.2 when checked and 1.0 otherwise.
        activeScale = array.getFloat(R.styleable.CheckableEffectView_activeScale, 1.2f)
        normalScale = array.getFloat(R.styleable.CheckableEffectView_normalScale, 1f)
        effectImageView.cornerRadius = array.getDimension(R.styleable.CheckableEffectView_cornerRadius, 0f)
        effectImageView.setBorderDrawable(array.getResourceId(R.styleable.CheckableEffectView_borderDrawable, 0))
        val imageMargin = array.getDimensionPixelOffset(R.styleable.CheckableEffectView_imageMargin, 0)
        val titleMargin = array.getDimensionPixelOffset(R.styleable.CheckableEffectView_titleMargin, 0)
        effectImageView.setMargins(imageMargin, imageMargin, imageMargin)
        // A zero or absent imageSize keeps the size from the layout. A positive one makes the
        // image a square of that many pixels.
        val imageSize = array.getDimensionPixelSize(R.styleable.CheckableEffectView_imageSize, 0)
        if(imageSize > 0) {
            effectImageView.apply {
                // Throws ClassCastException unless effectImageView's layout params are
                // ConstraintLayout.LayoutParams.
                layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                    width = imageSize
                    height = imageSize
                }
            }
        }
        // Without a `placement` attribute, NONE is used and the title is hidden.
        placement = Placement.fromId(array.getInt(R.styleable.CheckableEffectView_placement, Placement.NONE.id))
        // Runs once; placement is a val, so the layout chosen here holds for the view's lifetime.
        applyPlacement(placement, imageMargin, titleMargin)
        effectTitleView.visibility = if(placement != Placement.NONE) View.VISIBLE else View.GONE
        inactiveTextStyle = array.getResourceId(R.styleable.CheckableEffectView_inactiveTextStyle, R.style.TextStyleInactive)
        activeTextStyle = array.getResourceId(R.styleable.CheckableEffectView_activeTextStyle, R.style.TextStyleActive)

        // Must stay after the last attribute read, since a recycled TypedArray can't be read.
        array.recycle()
        // Lets children draw outside this view's bounds.
        clipChildren = false
    }

    /**
     * [com.fenriro.sdk.core.effects.CheckableEffect] to consume.
     *
     * Sets effect to consume effect by view
     */
    var effect: CheckableEffect
        get() = checkableEffect
        set(newEffect) {
            checkableEffect = newEffect
            invalidateState()
        }

    /**
     * Returns [BorderedImageView] of [CheckableEffectView]
     */
    val effectImage: BorderedImageView
        get() = effectImageView

    private fun applyPlacement(
            placement: Placement,
            imageMargin: Int,
            titleMargin: Int
    ) {
        val constraints = ConstraintSet()
        constraints.clone(this)
        when(placement) {
            Placement.BELOW_PREVIEW -> {
                val imageId = effectImageView.id
                val titleId = effectTitleView.id
                constraints.connect(
                    imageId, 4,
                    titleId, 3,
                    titleMargin
                )

                constraints.connect(titleId, 4, 0, 4)
                // Only the bottom padding is replaced, by imageMargin. The other sides keep their
                // current padding.
                effectTitleView.setPadding(
                    effectTitleView.paddingLeft,
                    effectTitleView.paddingTop,
                    effectTitleView.paddingRight,
                    imageMargin
                )

                constraints.setMargin(imageId, ConstraintSet.BOTTOM, titleMargin)
            }
            Placement.ON_PREVIEW -> {
                val imageId = effectImageView.id
                constraints.connect(imageId, 4, 0, 4, imageMargin)
                constraints.connect(
                    effectTitleView.id, 4,
                    imageId, 4,
                    titleMargin
                )
            }
            Placement.NONE -> {
                constraints.connect(effectImageView.id, 4, 0, 4, imageMargin)
            }
        }
        constraints.applyTo(this)
    }

    /**
     * Invalidates effect's state to redraw.
     *
     * Sets [effectTitleView]'s title by the title of [CheckableEffect.config]
     * Sets text style by the checked state and resets scale to the normal one
     */
    private fun invalidateState() {
        effectTitleView.text = checkableEffect.config.title

        // Only isChecked counts here; this effect type has no disabled state in the style or scale
        // rules.
        val style = if(checkableEffect.isChecked) activeTextStyle else inactiveTextStyle
        TextStyler.setTextStyle(effectTitleView, style)
        // Setting effect snaps back to normalScale at once. animateScale must follow to show the
        // checked size.
        scaleX = normalScale
        scaleY = normalScale
    }

    /**
     * Sets [effectTitleView] visibility
     *
     * @param value True to show the title unless placement is NONE, False to hide it
     */
    fun setTitleVisible(value: Boolean) {
        // With placement NONE, the title stays hidden whatever value is passed.
        effectTitleView.visibility = if(value && placement != Placement.NONE) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Animates effect's state by scale
     *
     * If effect is checked - scale component to active scale
     * If effect is unchecked - scale component to normal scale
     */
    fun animateScale() {
        // Scales the whole component, title included, not just the image.
        animate().apply {
            val scale = if (checkableEffect.isChecked) activeScale else normalScale
            scaleX(scale)
            scaleY(scale)
            // Animation length in milliseconds.
            duration = 200
        }.start()
    }
}
