/*
 * A ConstraintLayout of editor tool buttons. Each button gets an idle icon and an active icon from
 * XML attributes, and some buttons also get a fixed disabled icon. During construction a guideline
 * is placed from the themed button size, and the button container is aligned to that guideline
 * according to the themed description position. After that, host code hides unsupported tools with
 * the setSupports methods and pushes the applied-effects state through bindState. All attribute
 * reads share one TypedArray, which is recycled at the end of init, so any new lookups must come
 * before that call.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import com.fenriro.sdk.core.ui.widget.TitledImageView
import editor.EditorViewModel
import extensions.getStyleDimensionPixelSize
import extensions.getStyleInt
import files.inflater
import resources.R.drawable as AppResources
import resources.R.attr as AttrRes
import resources.R.dimen as DimenRes
import resources.R.id as DraftIds
import resources.R.layout as DraftLayouts
import resources.R.styleable as Styleable

internal class EditorActionsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Passing this as the parent attaches the inflated children directly, so the findViewById
        // calls below can find them.
        context.inflater()
            .inflate(DraftLayouts.editorActionsView, this)

        context.obtainStyledAttributes(attrs, Styleable.EditorActionsView)
            .also {
                // The buttons follow the same pattern: read an idle/active icon pair, then hand
                // both to the button. An attribute that is left unset falls back to the default
                // icon through getIconResId.
                val reverseDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_colorEffectsIcon)
                val reverseCurrentDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_colorEffectsActiveIcon)

                findViewById<TitledImageView>(DraftIds.editorLutsEffectsBtn).initStateIcons(
                    reverseDrawableRes, reverseCurrentDrawableRes
                )


                val effectsDrawableRes = it.getIconResId(Styleable.EditorActionsView_visualEffectsIcon)
                val effectsCurrentDrawableRes = it.getIconResId(Styleable.EditorActionsView_visualEffectsActiveIcon)

                findViewById<TitledImageView>(DraftIds.editorVisualEffectsBtn).initStateIcons(
                    effectsDrawableRes, effectsCurrentDrawableRes
                )
                val timeDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_timeEffectsIcon)
                val timeCurrentDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_timeEffectsActiveIcon)

                // The time button also receives a fixed disabled icon as a third argument. This
                // button, the music button and the captions button are the three that bindState
                // may switch to applyDisabledState.
                findViewById<TitledImageView>(DraftIds.editorTimeEffectsBtn).initStateIcons(
                    timeDrawableRes,
                    timeCurrentDrawableRes,
                    AppResources.timeEffectsDisabledIcon
                )

                val musicDrawableRes = it.getIconResId(Styleable.EditorActionsView_musicIcon)
                val musicCurrentDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_musicActiveIcon)

                findViewById<TitledImageView>(DraftIds.editorMusicBtn).initStateIcons(
                    musicDrawableRes, musicCurrentDrawableRes, AppResources.musicDisabledIcon
                )

                val captionsDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_textIcon)
                val captionsCurrentDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_textActiveIcon)

                findViewById<TitledImageView>(DraftIds.editorTextBtn).initStateIcons(
                    captionsDrawableRes, captionsCurrentDrawableRes
                )

                // The captions button's icons are fixed drawables rather than styleable
                // attributes, so a theme cannot swap them through EditorActionsView attributes.
                val watermarkDrawableRes = AppResources.captionsIcon
                val watermarkCurrentDrawableRes = AppResources.captionsActiveIcon
                val watermarkHiddenDrawableRes = AppResources.captionsDisabledIcon

                findViewById<TitledImageView>(DraftIds.editorCaptionsBtn).initStateIcons(
                    watermarkDrawableRes,
                    watermarkCurrentDrawableRes,
                    watermarkHiddenDrawableRes
                )

                val stickerDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_stickersIcon)
                val stickerCurrentDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_stickersActiveIcon)

                findViewById<TitledImageView>(DraftIds.editorStickersBtn).initStateIcons(
                    stickerDrawableRes, stickerCurrentDrawableRes
                )

                val interactionDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_interactionsIcon)
                val interactionCurrentDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_interactionsActiveIcon)

                findViewById<TitledImageView>(DraftIds.editorInteractionsBtn).initStateIcons(
                    interactionDrawableRes, interactionCurrentDrawableRes
                )

                val masksDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_maskEffectsIcon)
                val masksCurrentDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_maskEffectsActiveIcon)

                findViewById<TitledImageView>(DraftIds.editorMaskEffectsBtn).initStateIcons(
                    masksDrawableRes, masksCurrentDrawableRes
                )

                val blurDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_blurEffectsIcon)
                val blurCurrentDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_blurEffectsActiveIcon)

                findViewById<TitledImageView>(DraftIds.editorBlurEffectsBtn).initStateIcons(
                    blurDrawableRes, blurCurrentDrawableRes
                )

                val autoCutDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_autoCutIcon)
                val autoCutCurrentDrawableRes =
                    it.getIconResId(Styleable.EditorActionsView_autoCutActiveIcon)

                findViewById<TitledImageView>(DraftIds.editorAutoCutBtn).initStateIcons(
                    autoCutDrawableRes, autoCutCurrentDrawableRes
                )
                // startMargin holds the button size from the editorActionsViewStyle theme style.
                // When the style does not set it, the editorActionsButtonSize dimension is used
                // instead.
                val startMargin =
                    context.getStyleDimensionPixelSize(
                        AttrRes.editorActionsViewStyle,
                        AttrRes.editorActionsButtonSize,
                        context.resources.getDimensionPixelSize(DimenRes.editorActionsButtonSize)
                    )
                // Guideline sits at the middle of the button column
                val margin =
                    context.resources.getDimensionPixelSize(DimenRes.editorActionsGuidelineOffset) + startMargin / 2

                findViewById<Guideline>(DraftIds.editorActionsGuideline).setGuidelineBegin(margin)
                // The description position is stored in the style as an int id and defaults to
                // NONE's id. fromId turns it back into the enum that chooses the alignment branch.
                val buttonType = context.getStyleInt(
                    AttrRes.editorActionsViewStyle,
                    AttrRes.editorActionsDescriptionPosition,
                    TitledImageView.DescriptionPosition.NONE.id
                )
                val type = TitledImageView.DescriptionPosition.fromId(buttonType)
                applyButtonAlignment(type)
                // Recycling returns the TypedArray to the framework pool, so it must not be read
                // after this point.
                it.recycle()
            }
    }


    /**
     * Returns the default icon both when the attribute is absent and when it holds no resource
     * reference.
     */
    private fun TypedArray.getIconResId(index: Int) =
        getResourceId(index, AppResources.defaultIcon)

    /**
     * BOTTOM centers the container's children and pins both the start and end edges of the
     * container to the guideline, so the column sits around that line. Every other position
     * left-aligns the children and pins only the start edge, so the buttons grow rightward from
     * the guideline.
     */
    private fun applyButtonAlignment(type: TitledImageView.DescriptionPosition) {
        when (type) {
            TitledImageView.DescriptionPosition.BOTTOM -> {
                findViewById<LinearLayout>(DraftIds.editorActionsContainer).gravity = Gravity.CENTER
                val cs = ConstraintSet()

                // Cloning copies the constraints already set by the inflated layout, so applyTo
                // changes only the connections made here. Starting from an empty set would drop
                // every other constraint.
                cs.clone(this)
                cs.connect(
                    findViewById<LinearLayout>(DraftIds.editorActionsContainer).id,
                    ConstraintSet.END,
                    findViewById<Guideline>(DraftIds.editorActionsGuideline).id,
                    ConstraintSet.END
                )
                cs.connect(
                    findViewById<LinearLayout>(DraftIds.editorActionsContainer).id,
                    ConstraintSet.START,
                    findViewById<Guideline>(DraftIds.editorActionsGuideline).id,
                    ConstraintSet.START
                )

                cs.applyTo(this)
            }
            else -> {
                findViewById<LinearLayout>(DraftIds.editorActionsContainer).gravity =
                    Gravity.START

                val cs = ConstraintSet()
                cs.clone(this)
                cs.connect(
                    findViewById<LinearLayout>(DraftIds.editorActionsContainer).id,
                    ConstraintSet.START,
                    findViewById<Guideline>(DraftIds.editorActionsGuideline).id,
                    ConstraintSet.START
                )

                cs.applyTo(this)
            }
        }
    }

    /**
     * Each setSupports method uses GONE rather than INVISIBLE, so a hidden button takes no space
     * and the remaining buttons close the gap.
     */
    fun setSupportsAutoCut(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorAutoCutBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    fun setSupportsBlurEffects(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorBlurEffectsBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    fun setSupportsColorEffects(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorLutsEffectsBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    /**
     * Only the visibility is changed here, so looking the view up as a TextView instead of a plain
     * View makes no difference to the result.
     */
    fun setSupportsConfigView(isSupported: Boolean) {
        findViewById<TextView>(DraftIds.editorViewConfigBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    fun setSupportsInteractions(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorInteractionsBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    fun setSupportsMaskEffects(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorMaskEffectsBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    fun setSupportsMusicMixer(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorMusicBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    fun setSupportsStickers(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorStickersBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    fun setSupportsTextOnVideo(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorTextBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    fun setSupportsTimeEffects(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorTimeEffectsBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    fun setSupportsVisualEffects(isSupported: Boolean) {
        findViewById<View>(DraftIds.editorVisualEffectsBtn).visibility = if (isSupported) VISIBLE else GONE
    }

    /**
     * While auto cut is applied, the captions, music and time buttons show their disabled icon and
     * ignore their own flags. For example, containsAutoCutState = true with containsMusic = true
     * leaves the music button disabled, not active. All other buttons always mirror their own
     * flags.
     */
    fun bindState(state: EditorViewModel.AppliedEffectsState) {

        if (!state.containsAutoCutState) {
            findViewById<TitledImageView>(DraftIds.editorCaptionsBtn).setActive(state.containsCaptions)
            findViewById<TitledImageView>(DraftIds.editorMusicBtn).setActive(state.containsMusic)
            findViewById<TitledImageView>(DraftIds.editorTimeEffectsBtn).setActive(state.containsTime)
        } else {
            findViewById<TitledImageView>(DraftIds.editorCaptionsBtn).applyDisabledState()
            findViewById<TitledImageView>(DraftIds.editorMusicBtn).applyDisabledState()
            findViewById<TitledImageView>(DraftIds.editorTimeEffectsBtn).applyDisabledState()
        }
        // Captions visibility is set outside the auto-cut branch, so a disabled captions button is
        // still hidden when showCaptions is false.
        findViewById<View>(DraftIds.editorCaptionsBtn).visibility = if (state.showCaptions) VISIBLE else GONE
        // The auto cut button's active state comes from the same flag that picks the disabled
        // branch above.
        findViewById<TitledImageView>(DraftIds.editorAutoCutBtn).setActive(state.containsAutoCutState)

        findViewById<TitledImageView>(DraftIds.editorLutsEffectsBtn).setActive(state.containsColor)
        findViewById<TitledImageView>(DraftIds.editorVisualEffectsBtn).setActive(state.containsVisual)

        findViewById<TitledImageView>(DraftIds.editorMaskEffectsBtn).setActive(state.containsMask)
        findViewById<TitledImageView>(DraftIds.editorTextBtn).setActive(state.containsText)
        findViewById<TitledImageView>(DraftIds.editorStickersBtn).setActive(state.containsSticker)
        findViewById<TitledImageView>(DraftIds.editorInteractionsBtn).setActive(state.containsInteraction)
        findViewById<TitledImageView>(DraftIds.editorBlurEffectsBtn).setActive(state.containsBlur)
    }
}
