/*
 * Adapts a ControlsWidget to the ControlsView contract by forwarding commands and states to the
 * widget. The stored callbacks fire when widget animations or progress finish, or when its
 * observed state changes. The widget exists only after the first getView call, and every call goes
 * through a null-safe reference, so commands and states sent before then are silently dropped.
 */
package app.ui.overlay

import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import app.camera.ControlsView
import app.draft.R
import app.ui2.ThemeUtils
import app.widget.ControlsWidget

/**
 * Кнопки управления.
 */
class ControlsPresenter : ControlsView {
    private var controlsView: ControlsWidget? = null
    /**
     * Callbacks default to no-ops, so widget completions that arrive before a setter is called do
     * nothing.
     */
    private var startCallback: () -> Unit = { }
    private var endCallback: () -> Unit = { }
    private var stateCallback: (Boolean) -> Unit = { }

    private fun createControlsView(context: Context): ControlsWidget {
        val themeContext = ContextThemeWrapper(context, ThemeUtils.resolveTheme(context, R.style.controls_theme))
        return ControlsWidget(themeContext).apply {
            controlsView = this
        }
    }

    override fun setStartCallback(callback: () -> Unit) {
        startCallback = callback
    }


    override fun setEndCallback(callback: () -> Unit) {
        endCallback = callback
    }


    override fun setStateCallback(callback: (Boolean) -> Unit) {
        stateCallback = callback
    }


    override fun send(command: ControlsView.Command) {
        when (command) {
            ControlsView.Command.Collapse -> controlsView?.setInnerViewState(isExpanded = false)
            ControlsView.Command.StartAnimation -> controlsView?.startAnimation { startCallback() }
            ControlsView.Command.Stop -> controlsView?.stopAnimation()
            ControlsView.Command.Finish -> controlsView?.finishAnimation { endCallback() }
            ControlsView.Command.Reset -> controlsView?.resetAnimation()
        }
    }


    override fun update(state: ControlsView.State) {
        when (state) {
            is ControlsView.State.Expanded -> controlsView?.setInnerViewState(isExpanded = true)
            is ControlsView.State.Progress -> if (state.durationMs > 0) {
                controlsView?.startProgress { endCallback() }
            }

            is ControlsView.State.Listening -> controlsView?.observeState { stateCallback(it) }
        }
    }


    override fun release() {
    }

    /**
     * Reuses the widget once it is built, so any later context passed here is ignored.
     */
    override fun getView(context: Context): ControlsWidget {
        return controlsView ?: createControlsView(context)
    }
}
