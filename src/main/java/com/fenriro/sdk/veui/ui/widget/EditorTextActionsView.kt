/*
 * A text-editing toolbar with cancel, apply and done buttons plus fill and alignment toggles, all
 * using icons from styled attributes. A tap on the fill or align button changes local state,
 * notifies actionCallback and refreshes the icons. Assigning textFillBackground or
 * currentTextAlignment from outside refreshes the icons without invoking the callback. The
 * callback is optional: when it is null, a tap only updates local state.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import databinding.TextActionsBinding
import files.setOnClick
import resources.R.drawable as AppResources
import resources.R.styleable as Styleable
import app.editor4.Alignment
import app.ui2.toInt

internal class EditorTextActionsView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    val binding: TextActionsBinding

    /**
     * Holds the off icon first and the on icon second. updateIcons indexes it with
     * textFillBackground.toInt().
     */
    private val fillIconResIds: IntArray
    /**
     * Ordered left, center, right and indexed by Alignment.index, so an index outside 0..2 would
     * throw.
     */
    private val alignIconResIds: IntArray
    private val applyIconRes: Int
    private val closeIconRes: Int
    private val doneVisible: Boolean

    var textFillBackground: Boolean = false
        set(value) {
            field = value
            updateIcons()
        }

    var currentTextAlignment: Alignment = Alignment.default
        set(value) {
            field = value
            updateIcons()
        }

    var actionCallback: ActionCallback? = null

    init {
        binding = TextActionsBinding.inflate(LayoutInflater.from(context), this)

        val typedArray = context.obtainStyledAttributes(attr, Styleable.EditorTextActionsView)
        val fillIconResId = typedArray.getResourceId(Styleable.EditorTextActionsView_fillOnIcon, AppResources.defaultIcon)
        fillIconResIds = intArrayOf(typedArray.getResourceId(Styleable.EditorTextActionsView_fillOffIcon, AppResources.defaultIcon), fillIconResId)
        val alignCenterIconResId = typedArray.getResourceId(Styleable.EditorTextActionsView_alignCenterIcon, AppResources.defaultIcon)
        alignIconResIds = intArrayOf(
            typedArray.getResourceId(Styleable.EditorTextActionsView_alignLeftIcon, AppResources.defaultIcon),
            alignCenterIconResId,
            typedArray.getResourceId(Styleable.EditorTextActionsView_alignRightIcon, AppResources.defaultIcon)
        )
        applyIconRes = typedArray.getResourceId(Styleable.EditorTextActionsView_applyIcon, AppResources.defaultIcon)
        closeIconRes = typedArray.getResourceId(Styleable.EditorTextActionsView_closeIcon, AppResources.defaultIcon)
        // The done button is shown unless a style explicitly turns it off.
        doneVisible = typedArray.getBoolean(Styleable.EditorTextActionsView_doneVisible, true)
        typedArray.recycle()

        // initButtons runs only after every icon field has been assigned, because its final
        // updateIcons call reads those arrays.
        initButtons()
    }

    private fun initButtons() {
        with(binding) {
            editorTextDoneBtn.visibility = if (doneVisible) View.VISIBLE else View.GONE

            with(editorTextCancelBtn) {
                setImageResource(closeIconRes)
                setOnClick {
                    actionCallback?.onCancel()
                }
            }
            with(editorTextApplyBtn) {
                setImageResource(applyIconRes)
                setOnClick {
                    actionCallback?.onApply()
                }
            }
            with(editorTextDoneBtn) {
                setOnClick {
                    actionCallback?.onDone()
                }
            }
            with(editorTextAlignBtn) {
                setOnClick {
                    // Assigning through the setter refreshes the icon before the callback runs.
                    // onAlignChanged passes no value, so receivers read currentTextAlignment,
                    // which already holds the new value.
                    currentTextAlignment = currentTextAlignment.next
                    actionCallback?.onAlignChanged()
                    updateIcons()
                }
            }
            with(editorTextFillBtn) {
                setOnClick {
                    // Unlike the alignment callback, onFillChanged receives the new fill value
                    // directly.
                    textFillBackground = !textFillBackground
                    actionCallback?.onFillChanged(textFillBackground)
                    updateIcons()
                }
            }
        }
        updateIcons()
    }

    private fun updateIcons() {
        binding.editorTextFillBtn.setImageResource(fillIconResIds[textFillBackground.toInt()])
        binding.editorTextAlignBtn.setImageResource(alignIconResIds[currentTextAlignment.index])
    }

    fun setSupportsAppearanceParams(isSupported: Boolean) {
        // Shows or hides the whole appearance group in one call, independently of the done
        // button's visibility.
        binding.editorTextAppearanceParamsGroup.visibility = if (isSupported) View.VISIBLE else View.GONE
    }

    interface ActionCallback {
        fun onFillChanged(fillBackground: Boolean)
        fun onAlignChanged()
        fun onCancel()
        fun onApply()
        fun onDone()
    }
}
