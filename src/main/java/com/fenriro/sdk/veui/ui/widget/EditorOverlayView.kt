/*
 * EditorOverlayView is a RelativeLayout that inflates the editor overlay and decides which panel
 * sits over the video surface and board. The panels are the main editor options, LUT color
 * effects, the timeline effect panels, board editing, hidden options and the auto-cut music list.
 * An integer viewState picks the panel. setState first animates out whatever the old state showed,
 * then stores the new state, and applyStateViews animates the new panel in. Taps on toolbar
 * buttons, adapters, the playback controller, the timeline and the LUT seek bar are forwarded to
 * one EditorCallback. The host pushes effects, thumbs, music and feature flags back in through
 * setters. A shared lastClickTime debounce throttles clicks and makes the overlay swallow touches
 * inside that window. The animation and effectApplying flags gate closing, confirming, timeline
 * scrolling and outside taps.
 */
package com.fenriro.sdk.veui.ui.widget

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import animation.scale
import autocut2.AutoCutMusicAdapter
import autocut2.Track
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ui.widget.TitledImageView
import com.fenriro.sdk.core.ui.widget.WaitDialogView
import com.fenriro.sdk.ve.thumbs.ThumbsData
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.ui.PlaybackControllerView
import app.editor.DraftMode
import app.editor.EffectListener
import app.editor.OperationState
import app.editor4.EffectsData
import app.editor4.EffectsAdapter as TimelineEffectsAdapter
import extensions.alpha
import files.layoutInflater
import extensions.playTogether
import files.setDebouncedClickListener as setThrottledClickListener
import extensions.translateIn
import extensions.translateOut
import extensions.translationYAnimator
import app.effects.media.ImageLoader
import app.ui2.runWhenViewAtLeast as runWhenAtLeast
import resources.R
import app.editor3.TimeLineEntryPosition
import app.ui.AnimationSettings
import app.ui.EffectsAdapter as ColorEffectsAdapter
import editor.EditorViewModel
import app.gl.Viewport
import java.util.ArrayList
import java.util.Stack

class EditorOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Read from the closeIcon attribute, falling back to ic_editor_default. applyVisualIcons puts
     * it on both the back view and the config viewer close view.
     */
    private val closeIconRes: Int
    private val secondaryIconRes: Int
    /**
     * Applied to the trim button once, in setupBackAndTrim.
     */
    private val trimIconRes: Int

    // --------------- Adapters ---------------
    private val colorEffectsAdapter = ColorEffectsAdapter(R.layout.item_color_effect)
    /**
     * Backs editorVisualEffectsRecyclerView. Its items come from setEffects, and its action
     * listener comes from setActionEffectCallback.
     */
    private val timelineAdapter = TimelineEffectsAdapter()
    /**
     * Each selected Track goes straight to callback.onMusicSelected. A selection made before a
     * callback is set is dropped.
     */
    private val musicAdapter = AutoCutMusicAdapter { selected -> callback?.onMusicSelected(selected) }

    // --------------- State ---------------
    private var config = AnimationSettings.defaultDuration
    /**
     * Elapsed-realtime stamp of the last accepted debounced click. It starts at 0, so the first
     * click passes once the device has been up longer than the debounce window.
     */
    private var lastClickTime: Long = 0
    /**
     * Reused by onTouchEvent so that hit-testing the color panel does not allocate a Rect on every
     * touch event.
     */
    private val hitRect = Rect()

    // 100 editor, 101 LUT effects, 102 visual effects, 103 time effects,
    // 106 board editing, 107 hidden options, 108 mask effects, 109 auto cut music
    var viewState: Int = 100
        /**
         * Only setState assigns viewState, so every state change runs through the animate-out then
         * animate-in sequence.
         */
        private set
    /**
     * Set by the host through setEffectApplying. While it is true, close requests,
     * applySelectedEffect and horizontal scrolling of the timeline effect list are all ignored.
     */
    private var effectApplying = false
    /**
     * Written by the default animationInProgressCallback, which every panel animation receives.
     * onTouchEvent reads it, so a tap outside the color panel during its animation does not
     * confirm the effect.
     */
    private var animationInProgress = false
    /**
     * Gates the delete-button wiring in setupMusicButtons and the delete button's visibility and
     * actionViews membership in updateMusicTitle. setupMusicButtons reads it only once, during
     * init.
     */
    private var musicEnabled = false
    /**
     * Every forward uses a safe call, so user actions that happen while this is null are silently
     * dropped.
     */
    var callback: EditorCallback? = null
    /**
     * Holds only the option-view fade, so animateOptionViews can cancel a running fade before
     * starting the next one on the same views.
     */
    private var animatorSet: AnimatorSet? = null


    /**
     * Passed to every panel animation's playTogether. It is a public var, so a replacement lambda
     * must update animationInProgress itself, or isAnimationInProgress and the outside-tap check
     * stop seeing animations.
     */
    var animationInProgressCallback: (Boolean) -> Unit = { inProgress ->
        animationInProgress = inProgress
    }

    /**
     * Views that animateActionViews fades out when a panel opens and back in when it closes. The
     * set is mutable because updateActionsState, updateTrimVisibility and updateMusicTitle add or
     * remove the music top button, trim button and delete button. It is lazy so the lookups run
     * after inflation, and NONE skips synchronization.
     */
    private val actionViews by lazy(mode = LazyThreadSafetyMode.NONE) {
        mutableSetOf<View>(
            findViewById<EditorActionsView>(R.id.editorActionsView),
            findViewById<AppCompatImageView>(R.id.editorBackView)
        )
    }
    /**
     * Starts with the same two views as actionViews and gains the trim button in drafts mode.
     * animateOptionViews fades this set for states 106 and 107, and setOptionViewsVisible toggles
     * it directly.
     */
    private val editorOptionViews by lazy(mode = LazyThreadSafetyMode.NONE) {
        mutableSetOf<View>(
            findViewById<AppCompatImageView>(R.id.editorBackView),
            findViewById<EditorActionsView>(R.id.editorActionsView)
        )
    }
    /**
     * setNavigationEnabled flips isClickable on each of these while panel animations run, so no
     * second transition can start mid-animation.
     */
    private val navigationButtonViews by lazy(mode = LazyThreadSafetyMode.NONE) {
        listOf<View>(
            findViewById<TitledImageView>(R.id.editorVisualEffectsBtn),
            findViewById<TitledImageView>(R.id.editorMaskEffectsBtn),
            findViewById<TitledImageView>(R.id.editorTimeEffectsBtn),
            findViewById<TitledImageView>(R.id.editorLutsEffectsBtn),
            findViewById<TitledImageView>(R.id.editorMusicBtn),
            findViewById<TextView>(R.id.editorNextButton),
            findViewById<TitledImageView>(R.id.editorStickersBtn),
            findViewById<TitledImageView>(R.id.editorTextBtn),
            findViewById<TitledImageView>(R.id.editorCaptionsBtn),
            findViewById<AppCompatImageView>(R.id.editorBackView),
            findViewById<TitledImageView>(R.id.editorTrimBtn),
            findViewById<TitledImageView>(R.id.editorBlurEffectsBtn),
            findViewById<TitledImageView>(R.id.editorAutoCutBtn)
        )
    }

    /**
     * Only DRAFTS shows the trim button, as applied by updateTrimVisibility. It starts as NORMAL,
     * so the trim button is hidden after init.
     */
    private var closeButtonState = DraftMode.NORMAL
    /**
     * Index 0 comes from musicIcon and index 1 from musicTopIcon. Init only applies index 1, to
     * the music top button.
     */
    private var musicTopButtonIcons: IntArray

    /**
     * This property has no backing field. Each get or set goes to the BoardView, so the callback
     * lives on the board view itself.
     */
    var boardCallback: BoardView.ActionCallback?
        get() = findViewById<BoardView>(R.id.editorBoardView).onActionCallback
        set(value) {
            findViewById<BoardView>(R.id.editorBoardView).onActionCallback = value
        }

    /**
     * Like boardCallback, the viewport is stored on the BoardView, not in this class.
     */
    var screenViewport: Viewport?
        get() = findViewById<BoardView>(R.id.editorBoardView).screenViewport
        set(value) {
            findViewById<BoardView>(R.id.editorBoardView).screenViewport = value
        }

    /**
     * Holder of the editor SurfaceView, exposed so that a renderer can attach to the surface this
     * overlay covers.
     */
    val surfaceHolder: SurfaceHolder
        get() = findViewById<SurfaceView>(R.id.editorSurfaceView).holder

    /**
     * Read live from the timeline view. setEffectsHistory writes the same stack back, so the pair
     * can save and restore undo history.
     */
    val videoEffectsHistory: Stack<ArrayList<TimeLineEntryPosition>>
        get() = findViewById<TimeLineEditorView>(R.id.editorTimeLineView).getEffectsHistory()

    /**
     * Inflation must come first, because every findViewById below, including the lazy view sets,
     * needs the inflated children. The attributes are read and then recycled before the setup
     * methods run. applyStateViews then shows editor options for the initial state 100.
     */
    init {
        context.layoutInflater.inflate(R.layout.view_editor_overlay, this)
        // The TypedArray returned here must be recycled. That happens only after every attribute
        // has been read.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.EditorOverlayView)

        closeIconRes = attributes.getResourceId(R.styleable.EditorOverlayView_closeIcon, R.drawable.ic_editor_default)
        secondaryIconRes = attributes.getResourceId(R.styleable.EditorOverlayView_secondaryIcon, R.drawable.ic_editor_default)
        trimIconRes = attributes.getResourceId(R.styleable.EditorOverlayView_trimIcon, R.drawable.ic_editor_default)

        // 0 means no topImage attribute was given. In that case the image view keeps whatever
        // visibility the layout declares.
        val imageResId = attributes.getResourceId(R.styleable.EditorOverlayView_topImage, 0)
        if (imageResId != 0) {
            findViewById<AppCompatImageView>(R.id.editorTopImageView).apply {
                setImageResource(imageResId)
                visibility = View.VISIBLE
            }
        }

        val headerImageResId = attributes.getResourceId(R.styleable.EditorOverlayView_headerImage, 0)
        if (headerImageResId != 0) {
            findViewById<AppCompatImageView>(R.id.editorHeaderImageView).apply {
                setImageResource(headerImageResId)
                visibility = View.VISIBLE
            }
        }

        // getDrawable can return null, which leaves both effect panels with no background.
        val backgroundDrawable = attributes.getDrawable(R.styleable.EditorOverlayView_panelBackground)
        findViewById<ConstraintLayout>(R.id.editorVisualAndTimeEffectsParentView).background = backgroundDrawable
        findViewById<LinearLayout>(R.id.editorColorEffectsParentView).background = backgroundDrawable

        // The LUT intensity row starts hidden. enableLutIntensity and disableLutIntensity only
        // toggle its enabled state, not its visibility.
        findViewById<LinearLayoutCompat>(R.id.lutIntensityContainer).apply {
            visibility = View.GONE
        }

        val musicTopButtonIcon = attributes.getResourceId(R.styleable.EditorOverlayView_musicTopIcon, R.drawable.ic_editor_default)

        musicTopButtonIcons = intArrayOf(
            attributes.getResourceId(R.styleable.EditorOverlayView_musicIcon, R.drawable.ic_editor_default),
            musicTopButtonIcon
        )

        findViewById<TitledImageView>(R.id.editorOverlayMusicTopBtn).apply {
            setImageResource(musicTopButtonIcons[1])
        }


        attributes.recycle()

        // setupBackAndTrim calls updateTrimVisibility, which reads closeButtonState. At this point
        // closeButtonState is still NORMAL, so the trim button starts hidden.
        setupPlaybackController()
        setupBackAndTrim()
        setupColorEffects()
        setupToolbarButtons()
        setupMusicButtons()

        setupTimeLine()

        applyStateViews()

        // This routes through the override below, which wraps null in a ClickListenerWrapper. The
        // overlay becomes clickable and consumes taps that reach it without forwarding them
        // anywhere.
        setOnClickListener(null)

        // Progress is normalized by max; for example, 50 of a max of 100 reports 0.5. fromUser is
        // ignored, so programmatic progress changes made by enableLutIntensity and
        // disableLutIntensity are also reported when they change the value.
        findViewById<AppCompatSeekBar>(R.id.lutIntensitySeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                callback?.onIntensityChanged(progress.toFloat() / findViewById<AppCompatSeekBar>(R.id.lutIntensitySeekBar).max)
                findViewById<TextView>(R.id.lutIntensityValueView).text = "$progress"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })
    }

    /**
     * Setting the item animator to null makes submitList updates rebind rows in place, with no
     * change animations.
     */
    private fun setupColorEffects() {
        findViewById<RecyclerView>(R.id.editorColorEffectsRecyclerView).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = colorEffectsAdapter
            itemAnimator = null
        }

        colorEffectsAdapter.clickListener = object : ColorEffectsAdapter.EffectClickListener {
            override fun onEffectSelected(checkableEffect: CheckableArEffect) {
                callback?.onColorEffectSelected(checkableEffect)
            }

            // Download requests from the color list are ignored here.
            override fun onEffectDownloadRequested(checkableEffect: CheckableArEffect, position: Int) {}
        }
    }

    /**
     * Shrinks and lifts the surface and board so they fit above the timeline panel. For example, a
     * 2000 px display, a back-view top margin of 100 and a panel height of 600 give a scale of
     * (2000-100-600)/2000 = 0.65 and an offset of (600-100)/-2 + editor_panel_offset = -250 +
     * editor_panel_offset. The panel height is read at call time, so an unmeasured panel (height
     * 0) gives a scale of (2000-100)/2000.
     */
    private fun animateVisualEffectsIn() {
        val closeButtonLayoutParams = findViewById<View>(R.id.editorBackView).layoutParams as? ViewGroup.MarginLayoutParams
        val closeButtonTopOffset = closeButtonLayoutParams?.topMargin ?: 0
        val panelHeight = findViewById<ConstraintLayout>(R.id.editorVisualAndTimeEffectsParentView).height
        val scrollableEditorOffset = context.resources.getDimensionPixelSize(R.dimen.editor_panel_offset)
        val displayHeight = resources.displayMetrics.heightPixels
        // Multiplying by 1f forces float division. Otherwise the integer quotient would truncate
        // to 0.
        val targetScale = (displayHeight - closeButtonTopOffset - panelHeight) / (displayHeight * 1f)
        val boardOffset = (panelHeight - closeButtonTopOffset) / -2f + scrollableEditorOffset
        arrayOf(
            findViewById<SurfaceView>(R.id.editorSurfaceView).scale(targetScale),
            findViewById<SurfaceView>(R.id.editorSurfaceView).translationYAnimator(boardOffset),
            findViewById<BoardView>(R.id.editorBoardView).scale(targetScale),
            findViewById<BoardView>(R.id.editorBoardView).translationYAnimator(boardOffset),
            findViewById<ConstraintLayout>(R.id.editorVisualAndTimeEffectsParentView).translateIn()
        ).playTogether(
            onStart = {
                findViewById<View>(R.id.editorVisualAndTimeEffectsParentView).visibility = View.VISIBLE
                timelineAdapter.clearSelection()
                animateActionViews(isVisible = false)
                setBoardGesturesEnabled(enabled = false)
                setNavigationEnabled(enabled = false)
            },
            onFinish = {
                // Force layout update after the panel animation
                findViewById<FrameLayout>(R.id.editorContentContainer).run {
                    requestLayout()
                    invalidate()
                }
                setNavigationEnabled(enabled = true)
            },
            animationInProgressCallback = animationInProgressCallback
        )
    }

    /**
     * In board state 106 the board stays hidden even when visible is requested, matching
     * applyStateViews, which makes it INVISIBLE in that state.
     */
    fun setBoardVisible(visible: Boolean) {
        findViewById<View>(R.id.editorBoardView).isVisible = visible && viewState != 106
    }

    fun setActionEffectCallback(callback: EffectListener) {
        timelineAdapter.actionCallback = callback
    }

    /**
     * The connection text, the error text and the retry button always appear or disappear
     * together.
     */
    fun setAutoCutMusicErrorState(isError: Boolean) {
        findViewById<TextView>(R.id.checkYourConnectionTV).isVisible = isError
        findViewById<TextView>(R.id.smthWentWrongTV).isVisible = isError
        findViewById<Button>(R.id.autocutMusicTryAgainButton).isVisible = isError
    }

    fun setAutoCutMusicLoadingState(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.editorAutoCutMusicProgress).isVisible = isLoading
    }

    /**
     * Re-applies the close icons and recomputes trim visibility, including the trim button's
     * membership in both fade sets.
     */
    fun setCloseButtonState(state: DraftMode) {
        closeButtonState = state
        applyVisualIcons()
        updateTrimVisibility()
    }

    /**
     * Runs after the list diff is committed and once the lifecycle is at least CREATED. The scroll
     * is non-immediate, so a selection at index 0 is not scrolled to. With no selected effect, or
     * a selected effect whose uri is null or empty, the intensity control is disabled. Any other
     * selection enables it.
     */
    fun setColorEffects(newEffects: List<CheckableArEffect>) {
        colorEffectsAdapter.submitList(newEffects) {
            runWhenAtLeast(Lifecycle.State.CREATED) {
                scrollToSelectedEffect(false)
                val selectedEffect = colorEffectsAdapter.findSelectedEffect()?.effect
                if (selectedEffect?.uri.isNullOrEmpty()) {
                    disableLutIntensity()
                } else {
                    enableLutIntensity()
                }
            }
        }
    }

    fun setConfig(config: String) {
        findViewById<TextView>(R.id.editorConfigViewerTextView).text = config
    }

    fun setDuration(duration: Int) {
        findViewById<TimeLineEditorView>(R.id.editorTimeLineView).setDuration(duration)
    }

    fun setEffectApplying(applying: Boolean) {
        effectApplying = applying
    }

    /**
     * Scrolls back to the first item only when EffectsData asks for it and the list is non-empty.
     */
    fun setEffects(effectsData: EffectsData) {
        timelineAdapter.submitList(effectsData.effects) {
            if (effectsData.scrollToFirst && effectsData.effects.isNotEmpty()) {
                findViewById<RecyclerView>(R.id.editorVisualEffectsRecyclerView).scrollToPosition(0)
            }
        }
    }

    fun setEffectsHistory(history: Stack<ArrayList<TimeLineEntryPosition>>) {
        findViewById<TimeLineEditorView>(R.id.editorTimeLineView).setEffectsHistory(history)
    }

    /**
     * One ImageLoader instance is shared by the board, both effect adapters and the music adapter.
     */
    fun setImageLoader(imageLoader: ImageLoader) {
        findViewById<BoardView>(R.id.editorBoardView).setImageLoader(imageLoader)
        colorEffectsAdapter.imageLoader = imageLoader
        timelineAdapter.imageLoader = imageLoader
        musicAdapter.requestManager = imageLoader
    }

    fun setMusicList(list: List<Track>) {
        musicAdapter.submitList(list)
    }

    fun setObjectEffects(effects: Set<FenneNor>) {
        findViewById<BoardView>(R.id.editorBoardView).setEffects(effects)
    }

    /**
     * Every listener, including null, is wrapped, so the overlay's own click handling always goes
     * through ClickListenerWrapper.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        val wrapper = ClickListenerWrapper()
        wrapper.setListener(listener)
        super.setOnClickListener(wrapper)
    }

    /**
     * The board always receives the position, widened to Long. The timeline only receives it in
     * the timeline states 102, 103 and 108.
     */
    fun setProgressPosition(position: Int) {
        findViewById<BoardView>(R.id.editorBoardView).setPosition(position.toLong())
        if (isTimelineEditing()) {
            findViewById<TimeLineEditorView>(R.id.editorTimeLineView).setProgressPosition(position)
        }
    }

    /**
     * Animates out the panel of the current state before switching. For example, going from 101 to
     * 102 slides the color panel out, then viewState becomes 102 and the timeline panel animates
     * in. State 100 has no exit animation. Calling this with the current state plays that state's
     * exit and entry animations again.
     */
    fun setState(state: Int) {
        when (viewState) {
            101 -> animateColorEffectsOut()
            102,
            103,
            108 -> animateVisualEffectsOut()

            106 -> {
                animateOptionViews(isVisible = true)
                findViewById<BoardView>(R.id.editorBoardView).visibility = View.VISIBLE
            }

            107 -> animateOptionViews(isVisible = true)
            109 -> animateAutoCutMusicOut()
        }

        // viewState must be assigned before applyStateViews, because applyStateViews and
        // updateTitleText branch on it.
        viewState = state
        applyStateViews()
    }

    fun setSupportsAutoCut(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsAutoCut(supports)
    }

    fun setSupportsBlurEffects(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsBlurEffects(supports)
    }

    fun setSupportsColorEffects(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsColorEffects(supports)
    }

    fun setSupportsConfigView(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsConfigView(supports)
    }

    fun setSupportsInteractions(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsInteractions(supports)
    }

    fun setSupportsMaskEffects(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsMaskEffects(supports)
    }

    fun setSupportsMusicMixer(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsMusicMixer(supports)
    }

    fun setSupportsStickersInteractions(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsStickers(supports)
    }

    fun setSupportsTextOnVideo(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsTextOnVideo(supports)
    }

    fun setSupportsTimeEffects(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsTimeEffects(supports)
    }

    fun setSupportsVisualEffects(supports: Boolean) {
        findViewById<EditorActionsView>(R.id.editorActionsView).setSupportsVisualEffects(supports)
    }

    fun setThumbs(thumbs: List<Bitmap>) {
        findViewById<TimeLineEditorView>(R.id.editorTimeLineView).setThumbs(thumbs)
    }

    fun setThumbsMeta(meta: ThumbsData.ThumbsMeta) {
        findViewById<TimeLineEditorView>(R.id.editorTimeLineView).setThumbsMeta(meta)
    }

    fun setWaitDialogVisible(
        visible: Boolean,
        state: OperationState
    ) {
        findViewById<WaitDialogView>(R.id.editorWaitDialog).isVisible = visible
    }

    /**
     * The music top button and its background join actionViews only while the auto-cut state is
     * present. Later panel fades therefore never reveal them when they should be hidden. Their
     * visibility is also set directly here.
     */
    fun updateActionsState(state: EditorViewModel.AppliedEffectsState) {
        findViewById<EditorActionsView>(R.id.editorActionsView).bindState(state)

        if (state.containsAutoCutState) {
            actionViews.add(findViewById<View>(R.id.editorOverlayMusicTopBtnBackground))
            actionViews.add(findViewById<TitledImageView>(R.id.editorOverlayMusicTopBtn))
        } else {
            actionViews.remove(findViewById<View>(R.id.editorOverlayMusicTopBtnBackground))
            actionViews.remove(findViewById<TitledImageView>(R.id.editorOverlayMusicTopBtn))
        }

        findViewById<View>(R.id.editorOverlayMusicTopBtnBackground).isVisible = state.containsAutoCutState
        findViewById<TitledImageView>(R.id.editorOverlayMusicTopBtn).isVisible = state.containsAutoCutState
    }

    fun updatePlaybackState(isPlaying: Boolean) {
        findViewById<PlaybackControllerView>(R.id.editorPlaybackControllerView).setPlayActivated(isPlaying)
    }

    /**
     * Timeline operations are valid only in states 102, 103 and 108. Anywhere else, the call is
     * logged and ignored.
     */
    fun applyTimelineEffect(effectType: Int) {
        if (!isTimelineEditing()) {
            Log.e(TAG, "Wrong view state ($viewState) to apply timeline effect")
            return
        }
        findViewById<TimeLineEditorView>(R.id.editorTimeLineView).duplicateEffectsAt(effectType)
    }

    private fun applyVisualIcons() {
        findViewById<AppCompatImageView>(R.id.editorBackView).setImageResource(closeIconRes)
        findViewById<AppCompatImageView>(R.id.editorConfigViewerCloseView).setImageResource(closeIconRes)
    }

    /**
     * Entry step for the new state. 106 hides the board at once and fades the option views out.
     * 107 only fades the option views.
     */
    private fun applyStateViews() {
        when (viewState) {
            100 -> showEditorOptions()
            101 -> showColorEffects()
            102,
            103,
            108 -> showTimelineEffects()

            106 -> {
                findViewById<BoardView>(R.id.editorBoardView).visibility = View.INVISIBLE
                animateOptionViews(false)
            }

            107 -> {
                animateOptionViews(false)
            }

            109 -> animateAutoCutMusicIn()
        }

    }

    /**
     * 103 gets the time title and 108 gets the mask title. Every other state, which in practice is
     * 102, falls through to the visual title.
     */
    private fun updateTitleText() {
        when (viewState) {
            103 -> findViewById<TextView>(R.id.editorEffectsTitleView).text =
                context.getString(R.string.editor_time_effects_title)

            108 -> findViewById<TextView>(R.id.editorEffectsTitleView).text =
                context.getString(R.string.editor_mask_effects_title)

            else -> findViewById<TextView>(R.id.editorEffectsTitleView).text =
                context.getString(R.string.editor_visual_effects_title)
        }
    }

    /**
     * Ignored while an effect is being applied. Otherwise it only reports that playback stopped
     * and leaves viewState unchanged.
     */
    private fun onCloseRequested() {
        if (effectApplying) {
            return
        }
        callback?.onPlaybackStopped()
    }

    /**
     * The trim button stays in both fade sets only in DRAFTS. animateActionViews makes every
     * member VISIBLE at the start of a fade-in, so keeping the button in the set in NORMAL mode
     * would reveal a button meant to be hidden.
     */
    private fun updateTrimVisibility() {
        val trimButton = findViewById<TitledImageView>(R.id.editorTrimBtn)
        trimButton.visibility = if (closeButtonState == DraftMode.DRAFTS) View.VISIBLE else View.GONE
        if (closeButtonState == DraftMode.DRAFTS) {
            actionViews.add(trimButton)
            editorOptionViews.add(trimButton)
        } else {
            actionViews.remove(trimButton)
            editorOptionViews.remove(trimButton)
        }
    }

    /**
     * Play is forwarded, done confirms the open panel's effect, and cancel goes through the same
     * guarded path as a close request.
     */
    private fun setupPlaybackController() {
        findViewById<PlaybackControllerView>(R.id.editorPlaybackControllerView).callback = object : PlaybackControllerView.PlaybackCallback {
            override fun onPlay() {
                callback?.onPlaybackPlay()
            }

            override fun onDone() {
                applySelectedEffect()
            }

            override fun cancel() {
                onCloseRequested()
            }
        }
    }

    /**
     * These two buttons use the imported throttled listener, not this class's debounce. They
     * therefore do not update lastClickTime and do not trigger touch interception.
     */
    private fun setupBackAndTrim() {
        applyVisualIcons()

        findViewById<AppCompatImageView>(R.id.editorBackView).setThrottledClickListener {
            callback?.onBackViewClicked()
        }

        findViewById<TitledImageView>(R.id.editorTrimBtn).setImageResource(trimIconRes)
        updateTrimVisibility()
        findViewById<TitledImageView>(R.id.editorTrimBtn).setThrottledClickListener {
            callback?.onTrimClicked()
        }
    }

    /**
     * The layout manager refuses horizontal scrolling while an effect is being applied, so the
     * effect list cannot move under a pending application.
     */
    private fun setupTimeLine() {
        findViewById<RecyclerView>(R.id.editorVisualEffectsRecyclerView).apply {
            itemAnimator = null

            layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean {
                    return !isEffectApplying()
                }
            }

            adapter = timelineAdapter
        }

        findViewById<TimeLineEditorView>(R.id.editorTimeLineView).setActionCallback(object : TimeLineEditorView.TimelineCallback {
            override fun onThumbParamsChanged(params: ThumbnailsView.ThumbParams) {
                callback?.onThumbnailParamsChanged(params)
            }

            override fun getAspectRatio(): Float {
                return callback?.getPlaybackSpeed() ?: 1.25f
            }

            override fun onProgressChanged2(progress: Int) {
                callback?.onTimelineSeek(progress)
            }

            override fun onTrackingStopped() {
                callback?.onTimelineDragEnd()
            }

            override fun onTrackingStarted() {
                callback?.onTimelineSeekEnd()
            }
        })

        // After the host undoes, finishTimelineEdit resets the timeline's effects. It does so only
        // when a timeline state is active.
        findViewById<TextView>(R.id.editorEffectUndoBtn).setOnClickListener {
            callback?.onUndoClicked()
            finishTimelineEdit()
        }
    }

    /**
     * Panel buttons switch state first and then report their effect type code. The codes match
     * getStateEffectType: 102 pairs with 2001, 108 with 1001, 103 with 2002 and 101 with 1000.
     * Every debounced button shares lastClickTime, so a second tap on any of them within the
     * window is ignored.
     */
    private fun setupToolbarButtons() {
        findViewById<TitledImageView>(R.id.editorVisualEffectsBtn).setDebouncedClickListener { _ ->
            setState(102)
            callback?.onEffectTypeSelected(2001)
        }

        findViewById<TitledImageView>(R.id.editorMaskEffectsBtn).setDebouncedClickListener { _ ->
            setState(108)
            callback?.onEffectTypeSelected(1001)
        }

        findViewById<TitledImageView>(R.id.editorTimeEffectsBtn).setDebouncedClickListener { _ ->
            setState(103)
            callback?.onEffectTypeSelected(2002)
        }

        findViewById<TitledImageView>(R.id.editorLutsEffectsBtn).setDebouncedClickListener { _ ->
            setState(101)
            callback?.onEffectTypeSelected(1000)
            // Uses the immediate scroll, so even a selection at index 0 is scrolled into view.
            scrollToSelectedEffect()
        }

        findViewById<TitledImageView>(R.id.editorMusicBtn).setDebouncedClickListener { _ ->
            callback?.onMusicClicked()
        }

        // The Next button starts in the activated state.
        findViewById<TextView>(R.id.editorNextButton).apply {
            isActivated = true
            setDebouncedClickListener {
                callback?.onNextClicked()
            }
        }

        findViewById<TitledImageView>(R.id.editorStickersBtn).setDebouncedClickListener { _ ->
            callback?.onStickersClicked()
        }

        // The config viewer opens and closes locally, without notifying the callback.
        findViewById<TextView>(R.id.editorViewConfigBtn).setThrottledClickListener {
            findViewById<LinearLayout>(R.id.editorConfigViewerParentView).visibility = View.VISIBLE
        }

        findViewById<AppCompatImageView>(R.id.editorConfigViewerCloseView).setThrottledClickListener {
            findViewById<LinearLayout>(R.id.editorConfigViewerParentView).visibility = View.GONE
        }

        findViewById<TitledImageView>(R.id.editorTextBtn).setDebouncedClickListener {
            // Enters board state 106 before notifying the host.
            setBoardMode()
            callback?.onTextClicked()
        }

        findViewById<TitledImageView>(R.id.editorCaptionsBtn).setDebouncedClickListener {
            callback?.onCaptionsClicked()
        }

        findViewById<TitledImageView>(R.id.editorInteractionsBtn).setDebouncedClickListener {
            setBoardMode()
            callback?.onInteractionsClicked()
        }

        findViewById<TitledImageView>(R.id.editorBlurEffectsBtn).setDebouncedClickListener {
            callback?.onBlurEffectsClicked()
        }

        findViewById<TitledImageView>(R.id.editorAutoCutBtn).setDebouncedClickListener {
            callback?.onAutoCutClicked()
        }

        findViewById<TitledImageView>(R.id.editorCoverBtn).setDebouncedClickListener { callback?.onCoverClicked() }
        findViewById<TitledImageView>(R.id.editorGalleryBtn).setDebouncedClickListener { callback?.onGalleryClicked() }
        findViewById<TitledImageView>(R.id.editorAspectsBtn).setDebouncedClickListener { callback?.onAspectsClicked() }
        findViewById<TitledImageView>(R.id.editorMuteBtn).setDebouncedClickListener { callback?.onMuteClicked() }
        findViewById<TextView>(R.id.editorEffectResetBtn).setOnClickListener { callback?.onResetEffectsClicked() }
        // After the host clears effects, the timeline history is replaced with an empty stack.
        findViewById<TextView>(R.id.editorEffectClearBtn).setOnClickListener {
            callback?.onClearEffectsClicked()
            setEffectsHistory(Stack())
        }

    }

    /**
     * The retry button re-requests effect type 2005, the same code the music top button sends when
     * it opens state 109.
     */
    private fun setupMusicButtons() {
        findViewById<RecyclerView>(R.id.autocutMusicRecyclerView).apply {
            adapter = musicAdapter
        }

        findViewById<Button>(R.id.autocutMusicTryAgainButton).setOnClickListener {
            callback?.onEffectTypeSelected(2005)
        }


        // Only evaluated once, during init. The delete button gets a listener only if musicEnabled
        // is already true at that point.
        if (musicEnabled) {
            findViewById<ImageView>(R.id.cameraOverlayMusicDeleteBtn).setDebouncedClickListener { _ ->
                callback?.onMusicDeleteClicked()
            }
        }

        findViewById<TitledImageView>(R.id.editorOverlayMusicTopBtn).setDebouncedClickListener { _ ->
            setState(109)
            callback?.onEffectTypeSelected(2005)
        }


        // Reports onAutoCutCancelled, then applySelectedEffect. In state 109 that confirms type
        // 2005 and returns to state 100, unless an effect is still being applied.
        findViewById<ImageView>(R.id.autocutMusicDoneButton).setOnClickListener {
            callback?.onAutoCutCancelled()
            applySelectedEffect()
        }

        // Leaves the music panel for the editor state without confirming any effect.
        findViewById<ImageView>(R.id.autocutMusicCloseButton).setOnClickListener {
            callback?.onBackClicked()
            setState(100)
        }
    }

    fun setBoardMode() {
        setState(106)
    }

    /**
     * Switches between the hidden-options state 107 and the editor state 100. Either way, setState
     * plays the exit animation of the current state first.
     */
    fun hideEditorOptions(hide: Boolean) {
        setState(if (hide) 107 else 100)
    }

    /**
     * With no checked effect the index is -1 and nothing scrolls. Index 0 scrolls only when
     * immediate is true. An index such as 3 scrolls either way. indexOf returns the first element
     * equal to the checked one.
     */
    private fun scrollToSelectedEffect(immediate: Boolean = true) {
        val effects = colorEffectsAdapter.currentList
        val selectedEffect = effects.firstOrNull { it.isChecked }
        val selectedIndex = if (selectedEffect != null) effects.indexOf(selectedEffect) else -1
        if (selectedIndex > 0 ||
            selectedIndex == 0 && immediate
        ) {
            findViewById<RecyclerView>(R.id.editorColorEffectsRecyclerView).scrollToPosition(selectedIndex)
        }
    }

    /**
     * The comparison is strict. With a 300 ms window and the last click at 1000, a click at 1300
     * is rejected and one at 1301 is accepted.
     */
    private fun isDebounceElapsed(): Boolean {
        val currentTime: Long = SystemClock.elapsedRealtime()
        return currentTime - lastClickTime > config.milliseconds
    }

    /**
     * Panel states report onEffectChangeConfirmed before returning to 100. States 100, 106 and 107
     * go straight to 100. Any other state without an effect type returns early and stays where it
     * is.
     */
    fun confirmEffectChange() {
        if (viewState != 100 && viewState != 106 && viewState != 107) {
            val effectType = getStateEffectType() ?: return
            callback?.onEffectChangeConfirmed(effectType)
        }
        setState(100)
    }

    /**
     * Progress is pushed to max before disabling. If the value changes, the seek-bar listener
     * reports a full intensity of 1.0 first.
     */
    private fun disableLutIntensity() {
        val seekBar = findViewById<AppCompatSeekBar>(R.id.lutIntensitySeekBar)
        seekBar.progress = seekBar.max
        findViewById<TextView>(R.id.lutIntensityValueView).isEnabled = false
        seekBar.isEnabled = false
    }

    /**
     * Enables the controls first, then resets progress to max, so the listener can report 1.0 when
     * the value changes.
     */
    private fun enableLutIntensity() {
        findViewById<TextView>(R.id.lutIntensityValueView).isEnabled = true
        findViewById<AppCompatSeekBar>(R.id.lutIntensitySeekBar).run {
            isEnabled = true
            progress = max
        }
    }

    /**
     * In timeline states this asks the timeline to save its effects history. In any other state it
     * logs and returns.
     */
    fun clearTimelineEffects() {
        if (!isTimelineEditing()) {
            Log.e(TAG, "Wrong view state ($viewState) to apply timeline effect")
            return
        }
        findViewById<TimeLineEditorView>(R.id.editorTimeLineView).saveEffectsHistory()
    }

    /**
     * In timeline states, shifts the timeline's effects by value. In any other state it logs and
     * returns.
     */
    fun updateTimelineEffect(value: Int) {
        if (!isTimelineEditing()) {
            Log.e(TAG, "Wrong view state ($viewState) to apply timeline effect")
            return
        }
        findViewById<TimeLineEditorView>(R.id.editorTimeLineView).shiftEffects(value)
    }

    // Effect type reported to the callback for the panel that is open
    private fun getStateEffectType(): Int? {
        val effectType: Int
        // A null result means 100, 106 or 107. isEffectsEditing, confirmEffectChange and
        // applySelectedEffect rely on that.
        when (viewState) {
            101 -> effectType = 1000
            102 -> effectType = 2001
            103 -> effectType = 2002
            108 -> effectType = 1001
            109 -> effectType = 2005
            else -> return null
        }
        return effectType
    }

    /**
     * Acts only in panel states that have an effect type. It confirms that type and closes the
     * panel through setState(100). It is skipped entirely while an effect is being applied.
     */
    private fun applySelectedEffect() {
        if (effectApplying) {
            return
        }
        val effectType = getStateEffectType()
        if (effectType != null) {
            callback?.onEffectConfirmed(effectType)
            setState(100)
        }
    }

    private fun showEditorOptions() {
        animateActionViews(true)
        setOptionViewsVisible(true)
    }

    /**
     * Sets the panel's start offset to its own height before the slide-in. The timeline panel
     * container is made INVISIBLE.
     */
    private fun showColorEffects() {
        findViewById<LinearLayout>(R.id.editorColorEffectsParentView).apply {
            translationY = height.toFloat()
        }
        animateColorEffectsIn()
        findViewById<ConstraintLayout>(R.id.editorVisualAndTimeEffectsParentView).visibility = View.INVISIBLE
    }

    private fun showTimelineEffects() {
        animateVisualEffectsIn()
        updateTitleText()
    }

    /**
     * Resets timeline effects only in states 102, 103 and 108. Elsewhere it does nothing.
     */
    fun finishTimelineEdit() {
        if (isTimelineEditing()) {
            findViewById<TimeLineEditorView>(R.id.editorTimeLineView).resetEffects()
        }
    }

    /**
     * Within the debounce window after a debounced click, this returns true. Children get no
     * touch, and the event goes to this view's onTouchEvent.
     */
    override fun onInterceptTouchEvent(
        event: MotionEvent?
    ): Boolean {
        return if (isDebounceElapsed()) super.onInterceptTouchEvent(event) else true
    }

    /**
     * In color state 101, with no animation running, a touch outside the color panel confirms the
     * effect and is consumed. Both the hit rect and the event coordinates are in this view's
     * space. After the first such event, state 100 makes later events in the same gesture fall
     * through.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isColorEffectsState() && !isAnimationInProgress()) {
            findViewById<LinearLayout>(R.id.editorColorEffectsParentView).getHitRect(hitRect)
            if (!hitRect.contains(event.x.toInt(), event.y.toInt())) {
                applySelectedEffect()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Set only by applyState and read only through isBlocked. Nothing in this class acts on it.
     */
    private var blocked = false

    fun applyState(state: EditorViewModel.OverlayState) {
        blocked = state.isBlocked
    }

    fun isBlocked(): Boolean = blocked

    fun isAnimationInProgress(): Boolean = animationInProgress

    fun isEffectApplying(): Boolean = effectApplying

    fun isEditorState(): Boolean = viewState == 100

    fun isColorEffectsState(): Boolean = viewState == 101

    fun isBoardState(): Boolean = viewState == 106

    /**
     * True for states 101, 102, 103, 108 and 109.
     */
    fun isEffectsEditing(): Boolean = getStateEffectType() != null

    fun isMusicMenuShown(): Boolean = viewState == 109

    fun setControlsEnabled(enabled: Boolean) = setNavigationEnabled(enabled)

    /**
     * Only the Hide message is handled: it hides the wait dialog. Every other message is ignored.
     */
    fun showMessage(message: EditorViewModel.Message) {
        if (message == EditorViewModel.Message.Hide) {
            findViewById<WaitDialogView>(R.id.editorWaitDialog).isVisible = false
        }
    }

    fun isTimelineEditing(): Boolean {
        val currentState = viewState
        return when (currentState) {
            102, 103, 108 -> true
            else -> false
        }
    }

    /**
     * Cancels a running option fade before starting the new one, so two fades never act on the
     * same views at once. On fade-in, views become VISIBLE before the alpha rises. On fade-out,
     * they become INVISIBLE after the alpha reaches 0.
     */
    private fun animateOptionViews(isVisible: Boolean) {
        animatorSet?.cancel()

        val alpha = if (isVisible) 1f else 0f
        animatorSet = editorOptionViews.alpha(alpha).playTogether(
            onStart = {
                if (isVisible) {
                    setOptionViewsVisible(visible = true)
                }
            },
            onFinish = {
                if (!isVisible) {
                    setOptionViewsVisible(visible = false)
                }
            }
        )
    }
    /**
     * INVISIBLE keeps the views' layout space, so hiding the options never shifts the rest of the
     * overlay.
     */
    fun setOptionViewsVisible(visible: Boolean) {
        editorOptionViews.forEach {
            it.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    fun setUndoVisible(visible: Boolean) {
        val undoView = findViewById<TextView>(R.id.editorEffectUndoBtn)
        undoView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Unlike animateOptionViews, this fade is not stored or cancelled. Making the views INVISIBLE
     * after fade-out stops them from receiving clicks while transparent.
     */
    private fun animateActionViews(isVisible: Boolean) {
        val alpha = if (isVisible) 1f else 0f
        actionViews.alpha(alpha).playTogether(
            onStart = {
                if (isVisible) {
                    actionViews.forEach {
                        it.visibility = View.VISIBLE
                    }
                }
            },
            onFinish = {
                if (!isVisible) {
                    actionViews.forEach {
                        it.visibility = View.INVISIBLE
                    }
                }
            }
        )
    }

    /**
     * Restores the surface and board to scale 1. boardOffset is the entry offset with its sign
     * flipped: a panel of 600 and a margin of 100 give 250 - editor_panel_offset. The panel
     * becomes INVISIBLE and board gestures return only when the animation finishes.
     */
    private fun animateVisualEffectsOut() {
        val scrollableEditorOffset =
            context.resources.getDimensionPixelSize(R.dimen.editor_panel_offset)
        val closeButtonLayoutParams = findViewById<View>(R.id.editorBackView).layoutParams as? ViewGroup.MarginLayoutParams
        val closeButtonTopOffset = closeButtonLayoutParams?.topMargin ?: 0
        val visualEffectsView = findViewById<ConstraintLayout>(R.id.editorVisualAndTimeEffectsParentView)
        val boardOffset = (visualEffectsView.height - closeButtonTopOffset) / 2f -
                scrollableEditorOffset
        arrayOf(
            findViewById<SurfaceView>(R.id.editorSurfaceView).scale(1f),
            findViewById<SurfaceView>(R.id.editorSurfaceView).translationYAnimator(boardOffset),
            findViewById<BoardView>(R.id.editorBoardView).scale(1f),
            findViewById<BoardView>(R.id.editorBoardView).translationYAnimator(boardOffset),
            visualEffectsView.translateOut()
        ).playTogether(
            onStart = {
                animateActionViews(isVisible = true)
                setNavigationEnabled(enabled = false)
            },
            onFinish = {
                findViewById<View>(R.id.editorVisualAndTimeEffectsParentView).visibility = View.INVISIBLE
                setBoardGesturesEnabled(enabled = true)
                setNavigationEnabled(enabled = true)
            },
            animationInProgressCallback = animationInProgressCallback
        )
    }

    /**
     * Mirror of animateAutoCutMusicIn for the music panel. It uses the music panel's height in the
     * same offset formula as animateVisualEffectsOut.
     */
    private fun animateAutoCutMusicOut() {
        val scrollableEditorOffset =
            context.resources.getDimensionPixelSize(R.dimen.editor_panel_offset)
        val closeButtonLayoutParams = findViewById<View>(R.id.editorBackView).layoutParams as? ViewGroup.MarginLayoutParams
        val closeButtonTopOffset = closeButtonLayoutParams?.topMargin ?: 0
        val autoCutMusicView = findViewById<FrameLayout>(R.id.editorAutoCutMusicParentView)
        val boardOffset = (autoCutMusicView.height - closeButtonTopOffset) / 2f - scrollableEditorOffset
        arrayOf(
            findViewById<SurfaceView>(R.id.editorSurfaceView).scale(1f),
            findViewById<SurfaceView>(R.id.editorSurfaceView).translationYAnimator(boardOffset),
            findViewById<BoardView>(R.id.editorBoardView).scale(1f),
            findViewById<BoardView>(R.id.editorBoardView).translationYAnimator(boardOffset),
            autoCutMusicView.translateOut()
        ).playTogether(
            onStart = {
                animateActionViews(isVisible = true)
                setNavigationEnabled(enabled = false)
            },
            onFinish = {
                findViewById<View>(R.id.editorAutoCutMusicParentView).visibility = View.INVISIBLE
                setBoardGesturesEnabled(enabled = true)
                setNavigationEnabled(enabled = true)
            },
            animationInProgressCallback = animationInProgressCallback
        )
    }

    /**
     * Same scale and offset formula as animateVisualEffectsIn, but based on the music panel's
     * height. For example, a 2000 px display, a margin of 100 and a panel of 800 give a scale of
     * (2000-100-800)/2000 = 0.55.
     */
    private fun animateAutoCutMusicIn() {
        val closeButtonLayoutParams = findViewById<View>(R.id.editorBackView).layoutParams as? ViewGroup.MarginLayoutParams
        val closeButtonTopOffset = closeButtonLayoutParams?.topMargin ?: 0
        val scrollableEditorView = findViewById<FrameLayout>(R.id.editorAutoCutMusicParentView)
        val panelHeight = scrollableEditorView.height
        val scrollableEditorOffset =
            context.resources.getDimensionPixelSize(R.dimen.editor_panel_offset)
        val displayHeight = resources.displayMetrics.heightPixels
        val scaleBy =
            (displayHeight - closeButtonTopOffset - panelHeight) / (displayHeight * 1f)
        val translateYBy =
            (panelHeight - closeButtonTopOffset) / -2f + scrollableEditorOffset
        arrayOf(
            findViewById<SurfaceView>(R.id.editorSurfaceView).scale(scaleBy),
            findViewById<SurfaceView>(R.id.editorSurfaceView).translationYAnimator(translateYBy),
            findViewById<BoardView>(R.id.editorBoardView).scale(scaleBy),
            findViewById<BoardView>(R.id.editorBoardView).translationYAnimator(translateYBy),
            scrollableEditorView.translateIn()
        ).playTogether(
            onStart = {
                findViewById<View>(R.id.editorAutoCutMusicParentView).visibility = View.VISIBLE
                animateActionViews(isVisible = false)
                setBoardGesturesEnabled(enabled = false)
                setNavigationEnabled(enabled = false)
            },
            onFinish = {
                // Force layout update after the panel animation
                findViewById<FrameLayout>(R.id.editorContentContainer).run {
                    requestLayout()
                    invalidate()
                }
                setNavigationEnabled(enabled = true)
            },
            animationInProgressCallback = animationInProgressCallback
        )
    }

    /**
     * Toggles clickability only. The views stay visible and keep their listeners, so enabling
     * again restores clicks with no rewiring.
     */
    private fun setNavigationEnabled(enabled: Boolean) {
        navigationButtonViews.forEach {
            it.isClickable = enabled
        }
    }

    fun setBoardGesturesEnabled(enabled: Boolean) {
        findViewById<BoardView>(R.id.editorBoardView).setGesturesEnabled(enabled)
    }

    /**
     * Only the color panel moves. The surface and board keep their scale, because
     * animateColorEffectsIn never changed it.
     */
    private fun animateColorEffectsOut() {
        val layout = findViewById<LinearLayout>(R.id.editorColorEffectsParentView)
        arrayOf(
            layout.translateOut()
        ).playTogether(
            250L,
            onStart = {
                animateActionViews(isVisible = true)
                setNavigationEnabled(enabled = false)
            },
            onFinish = {
                setBoardGesturesEnabled(enabled = true)
                setNavigationEnabled(enabled = true)
            },
            0L,
            animationInProgressCallback
        )
    }

    /**
     * Hides the action views and disables board gestures as the slide-in starts. Navigation is
     * disabled until the animation finishes.
     */
    private fun animateColorEffectsIn() {
        val layout = findViewById<LinearLayout>(R.id.editorColorEffectsParentView)
        arrayOf(
            layout.translateIn()
        ).playTogether(
            250L,
            onStart = {
                findViewById<View>(R.id.editorColorEffectsParentView).visibility = View.VISIBLE
                animateActionViews(isVisible = false)
                setBoardGesturesEnabled(enabled = false)
                setNavigationEnabled(enabled = false)
            },
            onFinish = {
                setNavigationEnabled(enabled = true)
            },
            0L,
            animationInProgressCallback
        )
    }

    /**
     * Implemented by the host. getPlaybackSpeed is the only method whose result the overlay uses:
     * the timeline reads it through getAspectRatio, and it falls back to 1.25 when no callback is
     * set.
     */
    interface EditorCallback {
        fun onTrimClicked()
        fun onNextClicked()
        fun onPlaybackStopped()
        fun onTimelineSeekEnd()
        fun onStickersClicked()
        fun onMusicDeleteClicked()
        fun onTimelineSeek(position: Int)
        fun onUndoClicked()
        fun onBackViewClicked()
        fun onBlurEffectsClicked()
        fun onPlaybackPlay()
        fun onMusicClicked()
        fun onTextClicked()
        fun onTimelineDragEnd()
        fun onAutoCutCancelled()
        fun onCaptionsClicked()
        fun onAutoCutClicked()
        fun onBackClicked()
        fun onEffectConfirmed(effectType: Int)
        fun onEffectChangeConfirmed(effectType: Int)
        fun onEffectTypeSelected(effectType: Int)
        fun onThumbnailParamsChanged(params: ThumbnailsView.ThumbParams)
        fun getPlaybackSpeed(): Float
        fun onColorEffectSelected(effect: CheckableArEffect)
        fun onIntensityChanged(confirmedProgress: Float)
        fun onInteractionsClicked()
        fun onMusicSelected(music: Track)
        fun onCoverClicked()
        fun onGalleryClicked()
        fun onAspectsClicked()
        fun onMuteClicked()
        fun onResetEffectsClicked()
        fun onClearEffectsClicked()
    }

    /**
     * Wrapper of View.OnClickListener
     */
    inner class ClickListenerWrapper : View.OnClickListener {
        /**
         * While this is null, clicks on the overlay are consumed with no action.
         */
        private var listener: View.OnClickListener? = null

        fun setListener(listener: View.OnClickListener?) {
            this.listener = listener
        }

        override fun onClick(view: View?) {
            listener?.onClick(view)
        }
    }

    /**
     * Every button using this extension shares lastClickTime. The stamp is set before onClick
     * runs, so onInterceptTouchEvent starts swallowing touches for the debounce window right away.
     */
    private fun View.setDebouncedClickListener(onClick: (View) -> Unit) {
        setOnClickListener {
            if (isDebounceElapsed()) {
                lastClickTime = SystemClock.elapsedRealtime()
                onClick(it)
            }
        }
    }

    /**
     * A null name shows the add-sound text. The delete button is shown, and added to or removed
     * from actionViews, only when musicEnabled is true.
     */
    fun updateMusicTitle(name: String?) {
        if (name != null) {
            findViewById<TitledImageView>(R.id.editorOverlayMusicTopBtn).setDescription(name)
            if (musicEnabled) {
                actionViews.add(findViewById<ImageView>(R.id.cameraOverlayMusicDeleteBtn))
            }
        } else {
            findViewById<TitledImageView>(R.id.editorOverlayMusicTopBtn).setDescription(context.getString(R.string.editor_add_sound))
            if (musicEnabled) {
                actionViews.remove(findViewById<ImageView>(R.id.cameraOverlayMusicDeleteBtn))
            }
        }

        if (musicEnabled) {
            findViewById<ImageView>(R.id.cameraOverlayMusicDeleteBtn).isVisible = name != null
        }
    }

    companion object {
        /**
         * Tag for the wrong-state messages logged by the timeline methods.
         */
        private const val TAG = "EditorOverlayView"
    }
}
