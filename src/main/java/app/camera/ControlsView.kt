package app.camera

import android.content.Context
import android.view.View

/**
 * The record controls over the camera preview: commands and states in, start/end/touch
 * callbacks out.
 */
interface ControlsView {
    enum class Command { Collapse, StartAnimation, Stop, Finish, Reset }

    sealed class State {
        object Expanded : State()
        class Progress(val durationMs: Long) : State()
        object Listening : State()
    }

    fun setStartCallback(callback: () -> Unit)
    fun setEndCallback(callback: () -> Unit)
    fun setStateCallback(callback: (Boolean) -> Unit)
    fun send(command: Command)
    fun update(state: State)
    fun release()
    fun getView(context: Context): View
}

typealias SurfaceRenderer = ControlsView
