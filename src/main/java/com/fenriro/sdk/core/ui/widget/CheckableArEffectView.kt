package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.ui.R
import com.fenriro.sdk.core.effects.CheckableArEffect
import files.TextStyler
import files.setMargins
import kotlinx.android.synthetic.main.view_checkable_effect.view.*

/**
 * Checkbox layout to consume [CheckableArEffect]
 *
 * Component consists of [effectImageView] and [effectIcon]
 * Also component has [effectTitleView] with text which defined as [CheckableArEffect]'s effect name
 *
 * Border of [effectImageView] draws if [effect] is checked and not disabled.
 *
 * Component parameters that can be defined using xml attributes:
 *
 * * `activeScale`              Scale of [effectImageView] if effect is checked
 * * `normalScale`              Scale if effect is unchecked
 * * `borderDrawable`           Border drawable of [effectImageView]
 * * `cornerRadius`             Value of [effectImageView]'s round corner
 * * `icon`                     Drawable of [effectIcon]
 * * `imageMargin`              Size of [effectImageView]'s margins
 * * `imageTopMargin`           Size of top margin [effectImageView]
 * * `titleMargin`              Size of [effectTitleView]'s margins
 * * `placement`                Placement of [effectTitleView]
 * * `inactiveTextStyle`        Text style of [effectTitleView] if effect is unchecked
 * * `activeTextStyle`          Text style of [effectTitleView] if effect is checked
 *
 * ## See more at:
 * @see CheckableArEffect
 */
class CheckableArEffectView @JvmOverloads constructor(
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
            fun fromId(id: Int) = Placement.values().first { it.id == id }
        }
    }

    private val activeScale: Float
    private val normalScale: Float

    // Reading effect, or calling animateScale, before effect is first set throws
    // UninitializedPropertyAccessException.
    private lateinit var checkableArEffect: CheckableArEffect

    private val placement: Placement

    private val inactiveTextStyle: Int
    private val activeTextStyle: Int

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
        // Without an `icon` attribute, ic_effect_default is shown.
        val tmpEffectIcon = array.getResourceId(R.styleable.CheckableEffectView_icon, R.drawable.ic_effect_default)
        effectIcon.setImageResource(tmpEffectIcon)
        val imageMargin = array.getDimensionPixelOffset(R.styleable.CheckableEffectView_imageMargin, 0)
        val imageTopMargin = array.getDimensionPixelOffset(R.styleable.CheckableEffectView_imageTopMargin, 0)
        val titleMargin = array.getDimensionPixelOffset(R.styleable.CheckableEffectView_titleMargin, 0)
        effectImageView.setMargins(imageMargin, imageTopMargin, imageMargin)
        // Without a `placement` attribute, NONE is used and the title is hidden.
        placement = Placement.fromId(
            array.getInt(R.styleable.CheckableEffectView_placement, Placement.NONE.id)
        )
        // Runs once; placement is a val, so the layout chosen here holds for the view's lifetime.
        applyPlacement(placement, imageMargin, titleMargin)
        effectTitleView.visibility = if (placement != Placement.NONE) {
            View.VISIBLE
        } else {
            View.GONE
        }

        inactiveTextStyle = array.getResourceId(
            R.styleable.CheckableEffectView_inactiveTextStyle,
            R.style.TextStyleInactive
        )
        activeTextStyle = array.getResourceId(
            R.styleable.CheckableEffectView_activeTextStyle,
            R.style.TextStyleActive
        )
        // Must stay after the last attribute read, since a recycled TypedArray can't be read.
        array.recycle()

        // Lets effectImageView, once animateScale enlarges it past normalScale, draw outside this
        // view's bounds.
        clipChildren = false
    }

    /**
     * [CheckableArEffect] to consume.
     *
     * Sets effect to consume effect by view
     */
    var effect: CheckableArEffect
        get() = checkableArEffect
        set(newEffect) {
            checkableArEffect = newEffect
            // Every new effect resets the title, style, border and scale. Call animateScale
            // separately to reach activeScale.
            invalidateState()
        }

    private fun applyPlacement(placement: Placement, imageMargin: Int, titleMargin: Int) {
        val constraints = ConstraintSet()
        constraints.clone(this)
        when (placement) {
            Placement.BELOW_PREVIEW -> {
                val titleId = effectTitleView.id
                constraints.connect(
                    titleId, 3, effectImageView.id,
                    4, titleMargin
                )

                constraints.connect(titleId, 4, 0, 4)
                constraints.setVerticalBias(titleId, 0f)
            }

            Placement.ON_PREVIEW -> {
                val imageId = effectImageView.id
                constraints.connect(imageId, 4, 0, 4, imageMargin)
                constraints.connect(
                    effectTitleView.id, 4, imageId,
                    4, titleMargin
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
     * Draws border over [effectImageView] if effect is checked and not disabled
     * Sets [effectTitleView]'s title by the name of [CheckableArEffect.effect]
     * Resets scale to the normal one
     */
    private fun invalidateState() {
        val newEffect = checkableArEffect
        // Border, text style and animateScale share one rule: a checked but disabled effect looks
        // unchecked.
        effectImageView.drawBorder = newEffect.isChecked && !newEffect.isDisabled

        effectTitleView.text = newEffect.effect.name

        val style = if (newEffect.isChecked && !newEffect.isDisabled) activeTextStyle else inactiveTextStyle
        TextStyler.setTextStyle(effectTitleView, style)

        // This resets the scale of effectImageView, the same view that animateScale changes.
        effectImageView.animate().cancel()
        effectImageView.scaleX = normalScale
        effectImageView.scaleY = normalScale
    }

    /**
     * Sets [effectTitleView] visibility
     *
     * @param value True to show the title unless placement is NONE, False to hide it
     */
    fun setTitleVisible(value: Boolean) {
        // With placement NONE, the title stays hidden whatever value is passed.
        effectTitleView.visibility = if (value && placement != Placement.NONE) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Animates effect's state by scale of [effectImageView]
     *
     * If effect is checked and not disabled - scale to active scale
     * Otherwise - scale to normal scale
     */
    fun animateScale() {
        effectImageView.animate().apply{
            // The scale is chosen from the effect state at call time, not when the animation ends.
            val effect = checkableArEffect
            val scale = if (effect.isChecked && !effect.isDisabled) {
                activeScale
            } else {
                normalScale
            }
            scaleX(scale)
            scaleY(scale)
            // Animation length in milliseconds.
            duration = 200
        }.start()
    }
}
