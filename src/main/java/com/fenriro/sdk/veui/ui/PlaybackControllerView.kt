package com.fenriro.sdk.veui.ui

import uiresources.R.id as DraftIds
import uiresources.R.layout as DraftLayouts
import uiresources.R.styleable as Styleable
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import files.inflater as layoutInflater
import files.onClick

/**
 * A view with play/pause and video editor cancel/done buttons.
 */
@SuppressLint("CustomViewStyleable")
class PlaybackControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Click events are forwarded only while a callback is set; with a null callback taps are
     * dropped.
     */
    var callback: PlaybackCallback? = null

    init {
        context.layoutInflater().inflate(DraftLayouts.viewPlaybackController, this)

        with(context.obtainStyledAttributes(attrs, Styleable.PlaybackController)) {
            recycle()
        }

        // The play button starts not activated; setPlayActivated is the only other place that
        // changes this state.
        findViewById<AppCompatImageView>(DraftIds.playbackControllerPlayButton).isActivated = false
        bindClickListeners()
    }

    private fun bindClickListeners() {
        findViewById<AppCompatImageView>(DraftIds.playbackControllerPlayButton).onClick {
            callback?.onPlay()
        }
        findViewById<AppCompatImageView>(DraftIds.playbackControllerCancelButton).onClick {
            callback?.cancel()
        }
        findViewById<AppCompatImageView>(DraftIds.playbackControllerDoneButton).onClick {
            callback?.onDone()
        }
    }

    /**
     * Sets play button state.
     * @param activated activated state of the play button
     */
    fun setPlayActivated(activated: Boolean) {
        findViewById<AppCompatImageView>(DraftIds.playbackControllerPlayButton).isActivated = activated
    }

    /**
     * Sets the cancel button visibility
     * @param visible cancel button visible if true
     */
    fun setCancelVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the button's space in the RelativeLayout, so siblings
        // placed relative to it don't move.
        findViewById<AppCompatImageView>(DraftIds.playbackControllerCancelButton).visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Sets the done button visibility
     * @param visible done button visible if true
     */
    fun setDoneVisible(visible: Boolean) {
        findViewById<AppCompatImageView>(DraftIds.playbackControllerDoneButton).visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Sets the cancel and done buttons visibility
     * @param visible buttons visible if true
     */
    fun setButtonsVisible(visible: Boolean) {
        // Cancel and done always end up with the same visibility after this call.
        setCancelVisible(visible)
        setDoneVisible(visible)
    }

    /**
     * Set play button visibility
     * @param visible play button visible if true
     */
    fun setPlayVisible(visible: Boolean) {
        findViewById<AppCompatImageView>(DraftIds.playbackControllerPlayButton).visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Receives button click events.
     */
    interface PlaybackCallback {
        /**
         * Triggers on done button click
         */
        fun onDone()

        /**
         * Triggers on play button click
         */
        fun onPlay()

        /**
         * Called on cancel button click.
         */
        fun cancel()
    }
}
