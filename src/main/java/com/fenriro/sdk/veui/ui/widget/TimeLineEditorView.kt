/*
 * Hosts an inflated seekbar, a ThumbnailsView and a TimelineEffectsView, styles them from XML
 * attributes, and forwards their events to a TimelineCallback. Progress is kept in duration units
 * and mapped to seekbar pixels through scale, which is measuredWidth divided by duration;
 * setDuration sets it once the view is laid out, and the seekbar max is the measured width. Effect
 * entries hold start and end fractions of the timeline. The edit methods build a new current list
 * through TimeEffectsHistory and hand it to the effects view. Child lookups go through viewCache.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import com.fenriro.sdk.ve.thumbs.ThumbsData
import java.util.Stack
import resources.R
import app.editor3.TimeEffectsHistory
import app.editor3.TimeLineEntryPosition
import files.inflater

class TimeLineEditorView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {
    var viewCache = mutableMapOf<Int, View>()

    private var actionCallback: TimelineCallback? = null

    // state variables
    private var scale = 0.0
    private var duration = 0
    private var progress = 0

    private var effectsManager = TimeEffectsHistory()

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Converts seekbar pixels back to duration units. With a 1000-pixel width and
                // duration 20000, scale is 0.05, so seekbar value 500 becomes progress 10000.
                // Before setDuration takes effect, scale is 0 and the raw seekbar value is kept.
                this@TimeLineEditorView.progress = if (scale == 0.0) progress else (progress / scale).toInt()

                // The callback is told only while the view and all its ancestors are visible;
                // progress is stored either way.
                if (this@TimeLineEditorView.isShown) {
                    actionCallback?.onProgressChanged2(this@TimeLineEditorView.progress)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            if (this@TimeLineEditorView.isShown) {
                actionCallback?.onTrackingStarted()
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (this@TimeLineEditorView.isShown) {
                actionCallback?.onTrackingStopped()
            }
        }
    }

    init {
        context.inflater().inflate(R.layout.editor_timeline, this)
        // Lets children draw outside their own bounds.
        setClipChildren(false)

        // Each attribute falls back to a resource or fixed default; the typed array is recycled
        // only after every value has been read.
        context.obtainStyledAttributes(attr, R.styleable.TimeLineEditorView).also {
            val progressThumb = it.getResourceId(
                R.styleable.TimeLineEditorView_progressThumb,
                R.drawable.editor_timeline_progress_thumb
            )
            val progressThumbColor = it.getResourceId(
                R.styleable.TimeLineEditorView_progressThumbColor,
                android.R.color.white
            )
            val thumbsViewHeight =
                it.getDimensionPixelSize(
                    R.styleable.TimeLineEditorView_thumbsViewHeight,
                    context.resources.getDimensionPixelSize(R.dimen.editor_timeline_thumbs_height)
                )
            findViewCached<ThumbnailsView>(R.id.timeline_thumbs_view).apply {
                updateLayoutParams { height = thumbsViewHeight }
            }

            val effectsViewAlpha = it.getFloat(R.styleable.TimeLineEditorView_effectsViewAlpha, 1.0f)
            findViewCached<TimelineEffectsView>(R.id.timeline_effects_view).alpha = effectsViewAlpha

            val effectsViewHeight =
                it.getDimensionPixelSize(
                    R.styleable.TimeLineEditorView_effectsViewHeight,
                    context.resources.getDimensionPixelSize(R.dimen.editor_timeline_thumbs_height)
                )
            findViewCached<TimelineEffectsView>(R.id.timeline_effects_view).apply {
                updateLayoutParams { height = effectsViewHeight }
            }

            val cornerRadius = it.getDimension(R.styleable.TimeLineEditorView_cornerRadius, 0f)
            findViewCached<ThumbnailsView>(R.id.timeline_thumbs_view).apply {
                setCornerRadius(cornerRadius)
            }

            findViewCached<TimelineEffectsView>(R.id.timeline_effects_view).apply {
                setCornerRadius(cornerRadius)
            }

            val thumbWidth =
                it.getDimensionPixelSize(
                    R.styleable.TimeLineEditorView_progressThumbWidth,
                    context.resources.getDimensionPixelSize(R.dimen.editor_timeline_thumbs_thumb_width)
                )
            val thumbHeight =
                it.getDimensionPixelSize(
                    R.styleable.TimeLineEditorView_progressThumbHeight,
                    context.resources.getDimensionPixelSize(R.dimen.editor_timeline_thumbs_thumb_height)
                )
            setupThumb(progressThumb, thumbWidth, thumbHeight, progressThumbColor)

            it.recycle()
        }

        findViewCached<ThumbnailsView>(R.id.timeline_thumbs_view).also {
            // The callback reads actionCallback on each call rather than at init, so it sees one
            // set later; with none set, the ratio falls back to 1.25.
            it.setActionCallback(object : ThumbnailsView.ActionCallback {
                override fun onParamsChanged(params: ThumbnailsView.ThumbParams) {
                    actionCallback?.onThumbParamsChanged(params)
                }

                override fun getAspectRatio(): Float {
                    return actionCallback?.getAspectRatio() ?: 1.25f
                }
            })
        }
    }

    // Cached view lookup; yields null when the id is not present in the hierarchy
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(@IdRes id: Int): T {
        // A found view is cached under its id. For a missing id, the non-local return exits before
        // getOrPut stores anything, so the next call searches again.
        return viewCache.getOrPut(id) {
            findViewById<View>(id) ?: return null as T
        } as T
    }

    private fun setupThumb(
        @DrawableRes progressThumb: Int,
        thumbWidth: Int,
        thumbHeight: Int,
        @ColorRes thumbColor: Int
    ) {
        findViewCached<AppCompatSeekBar>(R.id.timeline_seekbar).also {
            // The thumb drawable must be a GradientDrawable, or this cast throws; it is resized
            // and tinted with a single color.
            it.thumb = (ContextCompat.getDrawable(context, progressThumb) as GradientDrawable).also { thumb ->
                thumb.setSize(thumbWidth, thumbHeight)
                thumb.setColor(ColorStateList.valueOf(ContextCompat.getColor(context, thumbColor)))
            }
        }
        findViewCached<AppCompatSeekBar>(R.id.timeline_seekbar).setOnSeekBarChangeListener(seekListener)
        // All three children get left and right padding of half the thumb width; their top and
        // bottom padding is kept.
        applyPadding(thumbWidth / 2)
    }

    private fun applyPadding(padding: Int) {
        for (view in listOf<View>(
            findViewCached<AppCompatSeekBar>(R.id.timeline_seekbar),
            findViewCached<ThumbnailsView>(R.id.timeline_thumbs_view),
            findViewCached<TimelineEffectsView>(R.id.timeline_effects_view)
        )) {
            view.setPadding(padding, view.paddingTop, padding, view.paddingBottom)
        }
    }

    fun getActionCallback(): TimelineCallback? = actionCallback

    fun getEffectsHistory(): Stack<ArrayList<TimeLineEntryPosition>> = effectsManager.effectsHistoryStack

    fun resetEffects() {
        findViewCached<TimelineEffectsView>(R.id.timeline_effects_view)
            .setEffectsList(effectsManager.popHistory())
    }

    fun duplicateEffectsAt(position: Int) {
        // The entries are copied one by one before TimeEffectsHistory adds an effect at the
        // current progress fraction; progress 5000 over duration 20000 gives 0.25.
        val newTimelineEffectsList = findViewCached<TimelineEffectsView>(R.id.timeline_effects_view)
            .getEffectsList()
            .run { copyOf(this) }
            .let { effectsManager.addEffect(progress.toFloat() / duration, position, it) }

        findViewCached<TimelineEffectsView>(R.id.timeline_effects_view).setEffectsList(newTimelineEffectsList)
    }

    fun saveEffectsHistory() {
        // Pushes the very list the effects view holds, not a copy.
        effectsManager.pushHistory(
            findViewCached<TimelineEffectsView>(R.id.timeline_effects_view)
                .getEffectsList()
        )
    }

    fun shiftEffects(position: Int) {
        // Passes the view's current list uncopied, along with position as a fraction of duration.
        val newTimelineEffectsList = findViewCached<TimelineEffectsView>(R.id.timeline_effects_view).getEffectsList()
            .let { effectsManager.extendCurrentEffect(position.toFloat() / duration, it) }
        findViewCached<TimelineEffectsView>(R.id.timeline_effects_view).setEffectsList(newTimelineEffectsList)
    }

    fun setActionCallback(callback: TimelineCallback?) {
        actionCallback = callback
    }

    fun setDuration(duration: Int) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            // The seekbar max is this view's own measured width, and scale maps duration units
            // onto it. Duration 0 leaves scale at 0, so every progress position maps to seekbar
            // value 0.
            findViewCached<AppCompatSeekBar>(R.id.timeline_seekbar).max = measuredWidth
            this.duration = duration
            scale = if (this.duration == 0) 0.0 else measuredWidth.toDouble() / this.duration
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    findViewCached<AppCompatSeekBar>(R.id.timeline_seekbar).max = measuredWidth
                    // Before layout, the listener keeps the duration passed in and applies it on
                    // the first layout change.
                    this@TimeLineEditorView.duration = duration
                    scale = if (this@TimeLineEditorView.duration == 0) {
                        0.0
                    } else {
                        measuredWidth.toDouble() / this@TimeLineEditorView.duration
                    }
                }
            })
        }
    }

    fun setEffectsHistory(history: Stack<ArrayList<TimeLineEntryPosition>>) {
        // Replaces the whole stack and shows whatever it reports as the current effects.
        effectsManager.effectsHistoryStack = history
        findViewCached<TimelineEffectsView>(R.id.timeline_effects_view)
            .setEffectsList(effectsManager.getCurrentEffects())
    }

    fun setProgressPosition(position: Int) {
        progress = position
        // Progress is stored in duration units and scaled to pixels only for the seekbar; with
        // scale 0, the seekbar is set to 0.
        val realPosition = (position * scale).toInt()
        findViewCached<AppCompatSeekBar>(R.id.timeline_seekbar).progress = realPosition
    }

    fun setThumbs(thumbs: List<Bitmap?>) {
        findViewCached<ThumbnailsView>(R.id.timeline_thumbs_view).setThumbs(thumbs)
    }

    fun setThumbsMeta(thumbsMeta: ThumbsData.ThumbsMeta) {
        findViewCached<ThumbnailsView>(R.id.timeline_thumbs_view).setThumbsMeta(thumbsMeta)
    }

    fun setTimelineClickable(flag: Boolean) {
        // A disabled seekbar ignores touches, so no user seek or tracking callbacks come from it.
        findViewCached<AppCompatSeekBar>(R.id.timeline_seekbar).isEnabled = flag
    }

    /**
     * Receives user seeks in duration units, tracking start and stop, and thumbnail cell sizes,
     * and supplies the thumbnail aspect ratio.
     */
    interface TimelineCallback {
        fun onProgressChanged2(progress: Int)
        fun onThumbParamsChanged(params: ThumbnailsView.ThumbParams)
        fun onTrackingStarted()
        fun onTrackingStopped()
        fun getAspectRatio(): Float
    }
}

/**
 * Builds a fresh list of the same capacity holding a data-class copy of each entry.
 */
private fun copyOf(effects: ArrayList<TimeLineEntryPosition>): ArrayList<TimeLineEntryPosition> =
    effects.mapTo(ArrayList(effects.size)) { it.copy() }
