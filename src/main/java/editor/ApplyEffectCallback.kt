/*
 * Adds the range list as a music effect, then calls back with the download flag and a null draft.
 */
package editor

import app.video.VideoRangeList
import app.draft2.Draft

class ApplyEffectCallback(private val viewModel: EditorViewModel, private val effect: VideoRangeList, private val callback: (Boolean, Draft?) -> Unit, private val isDownloaded: Boolean) : Function0<Unit> {
    override fun invoke() {
        viewModel.addMusicEffect(effect)
        callback(isDownloaded, null)
    }
}
