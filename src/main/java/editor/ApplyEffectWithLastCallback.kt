package editor

import app.video.VideoRangeList
import app.draft2.Draft

class ApplyEffectWithLastCallback(private val viewModel: EditorViewModel, private val effect: VideoRangeList, private val callback: (Boolean, Draft?) -> Unit, private val isDownloaded: Boolean) : Function0<Unit> {
    override fun invoke() {
        // The draft is read before the effect is added: the current draft when ready for editing,
        // otherwise none.
        val draft = if (viewModel.isReadyForEdit()) viewModel.currentDraft else null
        viewModel.addMusicEffect(effect)
        callback(isDownloaded, draft)
    }
}
