/*
 * Reports true only when the save mode is ENABLED_ASK_IF_SAVE_NOT_EXPORT, otherwise false.
 */
package editor

import app.effects.media.SaveMode

internal class SaveSettingCallback(private val callback: (Boolean) -> Unit, private val mode: SaveMode) : Function0<Unit> {
    override fun invoke() {
        callback(mode == SaveMode.ENABLED_ASK_IF_SAVE_NOT_EXPORT)
    }
}
