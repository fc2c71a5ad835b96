/*
 * Wraps a MediaTrimmerView, a SoundWaveView and a position TextView inflated from one layout, and
 * looks each one up by id on every call. Range changes from the trimmer first move the position
 * label horizontally, then go to the outside listener held in trimmerListener. Position-drag start
 * and end hide the label. setTrimState holds back the trim ratios until the view has been laid
 * out, and isLayoutReady reports whether they have been applied.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Range
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.view.marginStart
import app.effects.media.SoundRawData
import app.timeline2.MusicTrimmerData
import videoeditor.R
import files.layoutInflater

/**
 * The view-container, that could be utilize with any [MediaTrimmerView].
 * Contains views, needed to provide working with [MediaTrimmerView] such as
 * sound-waves indicator, caption label and so on.
 *
 * Also, inside here are logic, which calculate position label's
 * placement, taking into account view's width, trimmer's progress and other
 * parameters
 */
class MediaTrimmerContainerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set to true only after setTrimState has applied the ratios; nothing resets it.
     */
    private var layoutReady: Boolean = false
    private var trimmerListener: MediaTrimmerView.TrimmerListener? = null
    /**
     * Only this object is registered on the inner trimmer, in init, so the outer listener receives
     * events solely through this relay. Swapping trimmerListener needs no re-registration.
     */
    private val internalListener = object : MediaTrimmerView.TrimmerListener {
        override fun onRangeChanged(contentRange: Range<Float>, isFinished: Boolean) {
            updateRangeLabel(contentRange)
            trimmerListener?.onRangeChanged(contentRange, isFinished)
        }

        override fun onTrimStarted() {
            trimmerListener?.onTrimStarted()
        }

        override fun onPositionDragStarted() {
            // Hides the label when a drag starts; setTrimmerPositionText shows it again when given
            // non-null text.
            findViewById<TextView>(R.id.audioTrimmerPositionTextView).isVisible = false
            trimmerListener?.onPositionDragStarted()
        }

        override fun onTrimEnded() {
            trimmerListener?.onTrimEnded()
        }

        override fun onPositionDragEnded() {
            findViewById<TextView>(R.id.audioTrimmerPositionTextView).isVisible = false
            trimmerListener?.onPositionDragEnded()
        }
    }

    init {
        context.layoutInflater.inflate(R.layout.view_media_trimmer_container, this)

        val player = findViewById<MediaTrimmerView>(R.id.mediaTrimmerView)
        player.setOnTrimmerChangeListener(internalListener)
    }

    /**
     * Falls back to 0 if the trimmer is absent; 0 matches neither branch in updateRangeLabel, so
     * the label is then not moved.
     */
    val mode: Int
        get() = findViewById<MediaTrimmerView>(R.id.mediaTrimmerView)?.mode ?: 0

    val playerPositionProgress: Float
        get() = findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).playerPositionProgress

    val rangePositionsProgress: Range<Float>
        get() = findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).rangePositionsProgress

    fun isLayoutReady() = layoutReady

    fun setTrimmerData(trimmerData: MusicTrimmerData) {
        findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).bindTrimmerData(trimmerData)
    }

    fun setTrimState(ratio: Float, progressRange: Range<Float>) {
        // Applies the ratios now only if the view has been laid out and no new layout is pending.
        // Otherwise it waits for the next layout pass, so the trimmer gets them once it has a
        // size.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setMinRangeRatio(ratio)
            findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setTrimPositionsRatio(progressRange)

            layoutReady = true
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
                    // Removes itself first so it runs once. If setTrimState is called several
                    // times before layout, each call adds its own listener; they all run in the
                    // order they were added, so the last call's values stay.
                    v.removeOnLayoutChangeListener(this)
                    findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setMinRangeRatio(ratio)
                    findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setTrimPositionsRatio(progressRange)
                    layoutReady = true
                }
            })
        }
    }

    fun setSoundWave(soundData: SoundRawData, duration: Long) {
        findViewById<SoundWaveView>(R.id.audioSoundWaveView).setSoundData(
            soundData, duration, duration, 0
        )
    }

    fun setCustomBackground(resId: Int) {
        findViewById<SoundWaveView>(R.id.audioSoundWaveView).setBackgroundResource(resId)
    }

    /**
     * Only stores the listener; internalListener calls it after updating the label.
     */
    fun setOnTrimmerChangeListener(listener: MediaTrimmerView.TrimmerListener) {
        trimmerListener = listener
    }

    fun setOnTrimmerCursorChangeListener(listener: MediaTrimmerView.TrimmerCursorChangeListener) {
        findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setOnTrimmerCursorChangeListener(listener)
    }

    fun setPlayerPositionRatio(ratio: Float) {
        // The safe call turns this into a no-op when the trimmer is not found.
        findViewById<MediaTrimmerView>(R.id.mediaTrimmerView)?.setPlayerPosition(ratio)
    }

    fun setTrimPointersVisible(isVisible: Boolean) {
        findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).setTrimPointersVisible(isVisible)
    }

    /**
     * Sets y-coordinate to player-position label, which shows
     * exact range positions time
     */
    fun setTrimmerPositionCoordinates(coordinate: Float) {
        findViewById<TextView>(R.id.audioTrimmerPositionTextView).y = coordinate
    }

    /**
     * Sets and show position of trimmer time-label
     */
    fun setTrimmerPositionText(text: String?) {
        findViewById<TextView>(R.id.audioTrimmerPositionTextView).text = text
        // Passing null hides the label; any non-null text, even empty, shows it.
        findViewById<TextView>(R.id.audioTrimmerPositionTextView).isVisible = text != null
    }

    private fun updateRangeLabel(range: Range<Float>) {
        // Mode 1 follows the start of the range, mode 2 its end
        val position = when (findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).mode) {
            1 -> range.lower
            2 -> range.upper
            else -> null
        }

        if (position != null) {
            // Treats position as a percentage of the content width. For example, lower 25 with
            // contentAreaWidth 800 gives 200; adding marginStart 16 and contentAreaStart 24 gives
            // 240; a label 60 wide then gets x = 210, which centers it on that point.
            val offset = position / 100 * findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).contentAreaWidth
            val offsetX = offset + findViewById<MediaTrimmerView>(R.id.mediaTrimmerView).marginStart + findViewById<MediaTrimmerView>(
                R.id.mediaTrimmerView
            ).contentAreaStart
            findViewById<TextView>(R.id.audioTrimmerPositionTextView).x = offsetX - findViewById<TextView>(R.id.audioTrimmerPositionTextView).width / 2
        }
    }
}
