package app.buttons

import app.actions.BaseAction

/** A button of an editor's action bar: its action and whether it can be pressed. */
data class ButtonItem(val action: BaseAction, val enabled: Boolean = true)
