package app.blur

import app.actions.BaseAction
import app.blur.editor.ShapeSelectionHandler

/**
 * The settings the blur effect editor is built with: the actions its bar offers.
 */
class BlurSettings {
    fun provide(): List<BaseAction> =
        listOf(ShapeSelectionHandler.Close(), ShapeSelectionHandler.Rectangle(), ShapeSelectionHandler.Circle())
}

object BlurSettingsFactory {
    fun create(): BlurSettings = BlurSettings()
}
