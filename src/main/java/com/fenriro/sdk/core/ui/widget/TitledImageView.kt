/*
 * Builds a compound widget of an image view, a text container, a description and a subtitle,
 * inflated into this LinearLayout and set up from the TitledImageView XML attributes in the
 * constructor. The description position decides orientation and child order: START and END place
 * image and text side by side, BOTTOM stacks them, and NONE hides both texts. Icons registered
 * through initStateIcons are swapped in by setActive and applyDisabledState. Every child lookup
 * goes through the overridable findCachedView, so the constructor's lookups reach a subclass
 * override before that subclass's own fields are initialized.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import ui.R

open class TitledImageView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) :
    LinearLayout(context, attr, defStyle) {
    companion object {
        private const val TAG = "TitledImageView"
        /**
         * Shadow radius and offsets in pixels, shared by the description and subtitle shadows set
         * in init.
         */
        private const val TEXT_SHADOW_RADIUS = 2.0f
        private const val TEXT_SHADOW_DX = 1f
        private const val TEXT_SHADOW_DY = 1f
    }

    /**
     * The id is the integer read from the descriptionPosition attribute; fromId maps it back and
     * throws NoSuchElementException for any id other than 0 to 3, because first finds no match.
     */
    enum class DescriptionPosition(val id: Int) {
        START(0), BOTTOM(1), END(2), NONE(3);

        companion object {
            fun fromId(id: Int) = values().first { it.id == id }
        }
    }

    /**
     * Drawable resource ids set by initStateIcons; while null, setActive and applyDisabledState
     * only log an error and keep the current image.
     */
    private var nonActiveStateIcon: Int? = null
    private var activeStateIcon: Int? = null
    private var disabledStateIcon: Int? = null
    /**
     * Read once from XML; when true the content description is fixed in init and
     * setContentDescription ignores later changes.
     */
    private var permanentState: Boolean = false
    /**
     * Replaced by applyDescriptionPosition; setDescription and setSubtitle read it to decide
     * visibility, so it must be set before they run.
     */
    private var descriptionPosition: DescriptionPosition = DescriptionPosition.NONE

    /**
     * Loaded from the subtitleAvailable attribute with default false; setSubtitle does not consult
     * it.
     */
    var subtitleAvailable: Boolean = false

    // Child views already looked up, by view id
    val viewCache: MutableMap<Int, View?> = mutableMapOf()

    /**
     * Runs after viewCache is initialized only because that property is declared above this block;
     * moving it below would leave the map null for the lookups here.
     */
    init {
        orientation = VERTICAL
        inflate(context, R.layout.titledImageLayout, this)
        val attributes = context.obtainStyledAttributes(attr, R.styleable.TitledImageView)

        permanentState =
            attributes.getBoolean(R.styleable.TitledImageView_permanentState, false)

        val imageDrawable =
            attributes.getDrawable(R.styleable.TitledImageView_imageDrawable)
        // Missing width or height fall back to 0, and the layout params below are always
        // overwritten, so the image is sized 0 in any dimension not given in XML.
        val imageWidth =
            attributes.getDimensionPixelOffset(R.styleable.TitledImageView_imageWidth, 0)
        val imageHeight =
            attributes.getDimensionPixelOffset(R.styleable.TitledImageView_imageHeight, 0)

        findCachedView<PermanentImageView>(R.id.titledImageImage).apply {
            updateLayoutParams {
                width = imageWidth
                height = imageHeight
            }
        }

        if (imageDrawable != null) {
            findCachedView<PermanentImageView>(R.id.titledImageImage).setImageDrawable(imageDrawable)
        }

        findCachedView<PermanentImageView>(R.id.titledImageImage).permanentState = permanentState
        if (permanentState) {
            contentDescription = context.getString(R.string.permanentContentDescription)
        }

        val descriptionPaddingEnd = attributes.getDimensionPixelSize(
            R.styleable.TitledImageView_descriptionPaddingEnd, 0
        )
        val descriptionPaddingStart = attributes.getDimensionPixelSize(
            R.styleable.TitledImageView_descriptionPaddingStart, 0
        )
        // Applied before setDescription and setSubtitle so their visibility checks see the XML
        // position; with the default NONE both texts end up hidden.
        applyDescriptionPosition(
            DescriptionPosition.fromId(
                attributes.getInt(
                    R.styleable.TitledImageView_descriptionPosition,
                    DescriptionPosition.NONE.id
                )
            ),
            descriptionPaddingStart,
            descriptionPaddingEnd
        )
        setDescription(attributes.getString(R.styleable.TitledImageView_descriptionText) ?: "")

        // The size is already in pixels from the dimension lookup, so passing PX avoids scaling it
        // a second time; without the attribute the size becomes 0.
        findCachedView<TextView>(R.id.titledImageText).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            attributes.getDimensionPixelSize(
                R.styleable.TitledImageView_descriptionTextSize, 0
            ).toFloat()
        )
        // Falls back to white; setActive and applyDisabledState later replace this color with
        // their own.
        findCachedView<TextView>(R.id.titledImageText).setTextColor(
            attributes.getColorStateList(
                R.styleable.TitledImageView_descriptionTextColor
            ) ?: ColorStateList.valueOf(Color.WHITE)
        )

        val fontFamilyId =
            attributes.getResourceId(R.styleable.TitledImageView_descriptionFontFamily, 0)
        if (fontFamilyId != 0) {
            findCachedView<TextView>(R.id.titledImageText).typeface = ResourcesCompat.getFont(context, fontFamilyId)
        }

        if (attributes.getBoolean(R.styleable.TitledImageView_descriptionTextShadow, false)) {
            findCachedView<TextView>(R.id.titledImageText).setShadowLayer(
                TEXT_SHADOW_RADIUS, TEXT_SHADOW_DX, TEXT_SHADOW_DY,
                Color.parseColor("#4c000000")
            )
        }
        // A TextView marquee only scrolls while the view is selected or focused, hence isSelected;
        // the fading edge length is in pixels.
        if (attributes.getBoolean(R.styleable.TitledImageView_descriptionMarquee, false)) {
            findCachedView<TextView>(R.id.titledImageText).apply {
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.MARQUEE
                marqueeRepeatLimit = -1 // infinitely
                isHorizontalFadingEdgeEnabled = true
                setFadingEdgeLength(16)
                isSelected = true
            }
        }

        // The default 0 is View.TEXT_ALIGNMENT_INHERIT, so alignment comes from the parent unless
        // the attribute is set.
        findCachedView<TextView>(R.id.titledImageText)
            .textAlignment = attributes.getInteger(
            R.styleable.TitledImageView_descriptionTextAlignment,
            0
        )

        setSubtitle(attributes.getString(R.styleable.TitledImageView_subtitleText) ?: "")
        subtitleAvailable = attributes.getBoolean(R.styleable.TitledImageView_subtitleAvailable, false)
        // Subtitle size, color, font, shadow and marquee mirror the description settings above,
        // with their own attributes and the same defaults.
        findCachedView<TextView>(R.id.titledImageTextSubtitle).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            attributes.getDimensionPixelSize(
                R.styleable.TitledImageView_subtitleTextSize, 0
            ).toFloat()
        )
        findCachedView<TextView>(R.id.titledImageTextSubtitle).setTextColor(
            attributes.getColorStateList(
                R.styleable.TitledImageView_subtitleTextColor
            ) ?: ColorStateList.valueOf(Color.WHITE)
        )

        val subtitleFontFamilyId =
            attributes.getResourceId(R.styleable.TitledImageView_subtitleFontFamily, 0)
        if (subtitleFontFamilyId != 0) {
            findCachedView<TextView>(R.id.titledImageTextSubtitle).typeface =
                ResourcesCompat.getFont(context, subtitleFontFamilyId)
        }

        if (attributes.getBoolean(R.styleable.TitledImageView_subtitleTextShadow, false)) {
            findCachedView<TextView>(R.id.titledImageTextSubtitle).setShadowLayer(
                TEXT_SHADOW_RADIUS, TEXT_SHADOW_DX, TEXT_SHADOW_DY,
                Color.parseColor("#4c000000")
            )
        }
        if (attributes.getBoolean(R.styleable.TitledImageView_subtitleMarquee, false)) {
            findCachedView<TextView>(R.id.titledImageTextSubtitle).apply {
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.MARQUEE
                marqueeRepeatLimit = -1 // infinitely
                isHorizontalFadingEdgeEnabled = true
                setFadingEdgeLength(16)
                isSelected = true
            }
        }

        // The TypedArray must not be used after recycle, so every attribute is read above this
        // point.
        attributes.recycle()
    }

    @Suppress("UNCHECKED_CAST")
    open fun <T : View> findCachedView(viewId: Int): T {
        return viewCache.getOrPut(viewId) { findViewById(viewId) } as T
    }

    /**
     * Reverses the child order by removing each child from the last index down and appending it,
     * e.g. [image, text] becomes [text, image]. It acts only when the text container's position
     * disagrees with textToBegin, so repeated calls do not flip the order back.
     */
    private fun reorderChildren(textToBegin: Boolean) {
        val textContainer = findCachedView<View>(R.id.titledImageTextContainer)
        if ((textToBegin && (getChildAt(0) != textContainer))
            || (!textToBegin) && (getChildAt(0) == textContainer)
        ) {
            for (i in (childCount - 1) downTo 0) {
                val view = getChildAt(i)
                removeViewAt(i)
                addView(view)
            }
        }
    }

    /**
     * isEnabled affects only this layout, not its children. The disabled text color stays until
     * setActive sets the active color again. Without a disabled icon from initStateIcons the image
     * is left unchanged.
     */
    fun applyDisabledState() {
        disabledStateIcon?.let {
            setImageResource(it)
        } ?: Log.e(TAG, "disabledStateIcon not found")

        isEnabled = false
        findCachedView<TextView>(R.id.titledImageText).setTextColor(
            ContextCompat.getColor(
                context,
                R.color.titledImageTextDisabled
            )
        )
    }

    /**
     * Must precede setActive and applyDisabledState; the disabled icon is optional and stays null
     * when omitted.
     */
    fun initStateIcons(nonActiveStateIcon: Int, activeStateIcon: Int, disabledStateIcon: Int? = null) {
        this.nonActiveStateIcon = nonActiveStateIcon
        this.activeStateIcon = activeStateIcon
        this.disabledStateIcon = disabledStateIcon
    }

    /**
     * Sets orientation, child order and the text container's padding but does not recompute
     * visibility of texts already set, so setDescription or setSubtitle must be called again after
     * switching to or from NONE.
     */
    fun applyDescriptionPosition(descriptionPosition: DescriptionPosition, paddingStart: Int, paddingEnd: Int) {
        this.descriptionPosition = descriptionPosition
        when (descriptionPosition) {
            DescriptionPosition.START -> {
                orientation = HORIZONTAL
                reorderChildren(true)
                // Uses absolute left and right padding, unlike the relative padding for END, so it
                // does not mirror in right-to-left layouts.
                findCachedView<LinearLayout>(R.id.titledImageTextContainer).setPadding(paddingStart, 0, paddingEnd, 0)
                findCachedView<PermanentImageView>(R.id.titledImageImage).updateLayoutParams<LayoutParams> {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
            DescriptionPosition.END -> {
                orientation = HORIZONTAL
                reorderChildren(false)
                findCachedView<LinearLayout>(R.id.titledImageTextContainer).setPaddingRelative(paddingStart, 0, paddingEnd, 0)
                findCachedView<PermanentImageView>(R.id.titledImageImage).updateLayoutParams<LayoutParams> {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
            DescriptionPosition.BOTTOM -> {
                orientation = VERTICAL
                reorderChildren(false)
                // In the vertical layout the start and end values become top and bottom padding.
                findCachedView<LinearLayout>(R.id.titledImageTextContainer).setPaddingRelative(0, paddingStart, 0, paddingEnd)
            }
            else -> Log.w(TAG, "Unhandled state - $descriptionPosition")
        }
    }

    val description: CharSequence
        get() = findCachedView<TextView>(R.id.titledImageText).text

    val imageView: ImageView
        get() = findCachedView(R.id.titledImageImage)

    /**
     * Re-enables the view and sets the same active text color in both states; only the icon
     * depends on active, and a missing icon for that state just logs an error.
     */
    fun setActive(active: Boolean) {
        isEnabled = true
        isActivated = active

        findCachedView<TextView>(R.id.titledImageText).setTextColor(ContextCompat.getColor(context, R.color.titledImageTextActive))

        if (active) {
            activeStateIcon?.let {
                setImageResource(it)
            } ?: Log.e(TAG, "activeStateIcon not found")
        } else {
            nonActiveStateIcon?.let {
                setImageResource(it)
            } ?: Log.e(TAG, "nonActiveStateIcon not found")
        }
    }

    fun setContentDescription(@StringRes stringRes: Int) {
        if (!permanentState) {
            contentDescription = context.getString(stringRes)
        }
    }

    /**
     * Empty text or the NONE position hides this view. This is separate from
     * setDescriptionVisibility, which toggles the whole container.
     */
    fun setDescription(descriptionText: String) {
        findCachedView<TextView>(R.id.titledImageText).isVisible = descriptionPosition != DescriptionPosition.NONE && descriptionText.isNotEmpty()
        findCachedView<TextView>(R.id.titledImageText).text = descriptionText
    }

    fun setDescriptionGravity(gravity: Int) {
        findCachedView<LinearLayout>(R.id.titledImageTextContainer).gravity = gravity
    }

    /**
     * Hides or shows the whole text container, overriding the per-text visibility from
     * setDescription and setSubtitle without changing it.
     */
    fun setDescriptionVisibility(visible: Boolean) {
        findCachedView<LinearLayout>(R.id.titledImageTextContainer).isVisible = visible
    }

    fun setImageBackgroundResource(resId: Int) {
        findCachedView<PermanentImageView>(R.id.titledImageImage).setBackgroundResource(resId)
    }

    fun setImageResource(resId: Int) {
        findCachedView<PermanentImageView>(R.id.titledImageImage).setImageResource(resId)
    }

    /**
     * Same visibility rule as setDescription, applied to the subtitle view.
     */
    fun setSubtitle(subtitleText: String) {
        findCachedView<TextView>(R.id.titledImageTextSubtitle).isVisible = descriptionPosition != DescriptionPosition.NONE && subtitleText.isNotEmpty()
        findCachedView<TextView>(R.id.titledImageTextSubtitle).text = subtitleText
    }
}
