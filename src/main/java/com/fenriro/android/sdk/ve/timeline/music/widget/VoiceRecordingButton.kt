package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.camera.TimerView

/**
 * The voice recording button: a tap asks to start recording, or to stop it while recording.
 * The activated state shows that recording runs.
 */
class VoiceRecordingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /** Start (a) and stop (b) requests. */
    interface a_2 {
        fun a()
        fun b()
    }

    var callback: a_2? = null

    private var timerAnimation: TimerView? = null

    private var recording = false

    init {
        setOnClickListener {
            if (recording) callback?.b() else callback?.a()
        }
    }

    fun setTimerAnimationProvider(provider: TimerView) {
        timerAnimation = provider
    }

    /** Shows whether recording runs. */
    fun i(isRecording: Boolean) {
        recording = isRecording
        isActivated = isRecording
    }

    /** Back to the idle state. */
    fun f() {
        timerAnimation?.cancel()
        i(false)
    }

    /** Pauses the timer animation. */
    fun e() {
        timerAnimation?.pause()
    }
}
