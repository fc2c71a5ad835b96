/*
 * Builds a row of four caption-style image buttons from an inflated binding, with icons read once
 * from styled attributes, each falling back to a placeholder. The fill and alignment buttons
 * change their own state, notify actionCallback and refresh their icons through updateIcons.
 * updateIcons picks each icon by indexing an array with the fill flag or the alignment index. The
 * first and second buttons only forward clicks. Clicks made before actionCallback is assigned
 * still change local state, but no one is told.
 */
package com.fenriro.android.sdk.ve.timeline.captions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.ui2.toInt
import databinding.CaptionsStyleActionBinding
import textstyle.TextAlignmentHtml
import videoeditor.R
import files.doOnClick

class CaptionsStyleActionView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, @StyleRes defStyle: Int = 0
) : ConstraintLayout(
    context, attr, defStyle
) {

    /**
     * Two entries, border icon then color icon, chosen by textFillBackground.toInt() in
     * updateIcons.
     */
    @DrawableRes
    private val fillIconResIds: IntArray

    /**
     * Three entries (left, center, right), indexed by currentTextAlignment.index, so that index
     * must stay within 0..2 or updateIcons throws ArrayIndexOutOfBoundsException.
     */
    @DrawableRes
    private val alignIconResIds: IntArray

    @DrawableRes
    private val secondIconRes: Int

    @DrawableRes
    private val firstIconRes: Int

    /**
     * Inflates the layout's children straight into this ConstraintLayout. It is declared above
     * init, so it is already set when initView runs; moving it below init would leave it null
     * there.
     */
    val binding = CaptionsStyleActionBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Setting this in code refreshes the icon but does not call actionCallback; only a button
     * click does.
     */
    var textFillBackground: Boolean = false

        set(value) {
            field = value
            updateIcons()
        }

    var currentTextAlignment: TextAlignmentHtml = TextAlignmentHtml.default

        set(value) {
            field = value
            updateIcons()
        }

    /**
     * The icon fields are assigned here before initView runs, because initView reads firstIconRes
     * and secondIconRes and ends by calling updateIcons.
     */
    init {
        context.obtainStyledAttributes(attr, R.styleable.CaptionsStyleActionView).also { a ->
            val defaultIcon = R.drawable.ic_style_action_placeholder
            val colorIcon = a.getResourceId(R.styleable.CaptionsStyleActionView_cstv_fill_color_background_res, defaultIcon)

            fillIconResIds = intArrayOf(
                a.getResourceId(R.styleable.CaptionsStyleActionView_cstv_fill_border_background_res, defaultIcon), colorIcon
            )

            val alignLeft = a.getResourceId(R.styleable.CaptionsStyleActionView_cstv_text_align_left_background_res, defaultIcon)
            val alignCenter = a.getResourceId(R.styleable.CaptionsStyleActionView_cstv_text_align_center_background_res, defaultIcon)
            val alignRight = a.getResourceId(R.styleable.CaptionsStyleActionView_cstv_text_align_right_background_res, defaultIcon)
            alignIconResIds = intArrayOf(alignLeft, alignCenter, alignRight)
            secondIconRes = a.getResourceId(R.styleable.CaptionsStyleActionView_cstv_second_background_res, defaultIcon)
            firstIconRes = a.getResourceId(R.styleable.CaptionsStyleActionView_cstv_first_background_res, defaultIcon)
        }.recycle()

        initView()
    }

    private fun initView() {
        binding.firstActionBtn.apply {
            setImageResource(firstIconRes)
            doOnClick {
                actionCallback?.onFirstClicked()
            }
        }
        binding.secondActionBtn.apply {
            setImageResource(secondIconRes)
            doOnClick {
                actionCallback?.onSecondClicked()
            }
        }
        binding.editorTextAlignBtn.apply {
            doOnClick {
                // The alignment advances before the callback fires, so a listener that reads
                // currentTextAlignment sees the new value.
                currentTextAlignment = currentTextAlignment.next()
                actionCallback?.onAlignmentChanged()
                updateIcons()
            }
        }
        binding.editorTextFillBtn.apply {
            doOnClick {
                // Flips the flag first, then passes the new value to the callback.
                textFillBackground = !textFillBackground
                actionCallback?.onTextFillChanged(textFillBackground)
                updateIcons()
            }
        }

        updateIcons()
    }

    private fun updateIcons() {
        binding.editorTextFillBtn.setImageResource(fillIconResIds[textFillBackground.toInt()])
        binding.editorTextAlignBtn.setImageResource(alignIconResIds[currentTextAlignment.index])
    }

    /**
     * Shows or hides the whole editorTextAppearanceParamsGroup at once.
     */
    fun setSupportsAppearanceParams(supportsAppearanceParams: Boolean) {
        binding.editorTextAppearanceParamsGroup.isVisible = supportsAppearanceParams
    }

    /**
     * When null, clicks update only this view's state and icons.
     */
    var actionCallback: ActionCallback? = null

    interface ActionCallback {
        fun onFirstClicked()
        fun onSecondClicked()
        fun onAlignmentChanged()
        fun onTextFillChanged(filled: Boolean)
    }
}
