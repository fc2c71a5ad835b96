/*
 * Prepares the editor on start: it prepares the effect handler's data, posts which edit tools are
 * applied unless editing is locked, optionally reloads thumbnails, then seeks and resumes
 * playback.
 */
package editor

import app.editor4.PlaybackState

class OnStartCoroutine(private val viewModel: EditorViewModel, private val shouldReload: Boolean, private val resetPosition: Boolean) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        viewModel.arEffectHandler.prepareData()
        if (!viewModel.editLocked.get()) {
            val liveData = viewModel._uiState
            val draft = viewModel.draft
            val hasTimedEffects = viewModel.hasTimedEffects()
            // Audio counts as present when there is any audio track or the draft has animation.
            val hasAudio = viewModel.audioTracks.isNotEmpty() || draft.hasAnimation()
            liveData.postValue(EditorViewModel.AppliedEffectsState(draft.isEffectsEnabled(), draft.isMasksEnabled(), draft.isTextEnabled(), draft.isStickersEnabled(), hasAudio, draft.isBlurEnabled(), draft.isVoiceOverEnabled(), hasTimedEffects, draft.isCaptionsEnabled(), draft.isTransitionsEnabled() && !viewModel.isStateCompleted(), viewModel.isStateCompleted(), viewModel.isCaptionsAvailable()))
        }
        if (shouldReload) {
            viewModel.loadThumbnails()
        }
        // Resuming falls back to 0 when no position is known; resetPosition forces 0.
        val position = if (resetPosition) 0 else viewModel.currentPosition.value ?: 0
        viewModel.player?.seekTo(position)
        viewModel.player?.play()
        viewModel.playbackStateFlow.value = PlaybackState.PLAYING
    }
}
