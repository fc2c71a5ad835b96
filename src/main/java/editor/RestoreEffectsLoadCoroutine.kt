/*
 * Rebuilds the editor from deserialized session effects: it clears current state, sets volumes,
 * splits visual effects into backgrounds and timed effects, and recreates object effects oldest
 * first. It then applies them all to selectionState and clears the processing flag that
 * restoreEffects raised.
 */
package editor

import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import app.json.SessionJsonSerializer
import app.ui.Event
import effect.timeline.VisualTimedEffect

internal suspend fun EditorViewModel.restoreEffectsLoad(editorEffects: SessionJsonSerializer.SerializedEditorEffects) {
    selectionState.clear()
    // The stored volumes are read into the history, where saving finds them again; the preview's
    // player is told the video's.
    selectionState.loadFromSession()
    player?.setVolume(getVideoVolume())
    refreshEffects()

    clearEffects()

    // Only soundSettings gets the stored video volume; a null soundSettings skips it.
    soundSettings?.setVolume(editorEffects.videoVolume)

    // A stored color posts its title as an Event; without one nothing is posted.
    editorEffects.color?.let { playingTrackDelta ->
        backgroundScope.postValue(
            Event(
                playingTrackDelta.title
            )
        )
    }

    // Type 4 entries go to effectListener as backgrounds and stay out of the timed list.
    val loadedBackgrounds =
        editorEffects.visualEffects.filter { it.type == 4 }
    effectListener.setEffects(loadedBackgrounds)

    // Drops entries equal to a background, so [type 1, type 4] leaves only the type-1 entry.
    val timedEffectsIterator = editorEffects.visualEffects.filterNot(loadedBackgrounds::contains)

    val oldRestoredEffects = timedEffectsIterator.mapNotNull {
        createTimedEffect(it)
    }

    // Auto-cut entries survive only when built as VisualTimedEffect; null or other results are
    // dropped.
    val newFrameEffects = editorEffects.autoCutEffects.effects.mapNotNull {
        createTimedEffect(it) as? VisualTimedEffect
    }

    val fenneNorIterator = editorEffects.objectEffects.sortedWith(CreationTimestampComparator())

    // mapNotNull drops any entry whose branch returns null.
    val viewModelIterator = fenneNorIterator.mapNotNull { fenneNor ->
        when (fenneNor) {
            is SerializableFenneNorParams.Blur -> {
                // A Blur entry whose icon fails to load is skipped.
                val icon = loadFenneNor(fenneNor)
                icon?.let {
                    createEffectView(
                        fenneNor.uuid,
                        icon,
                        fenneNor.coordinates,
                        fenneNor.startOnTimelineMs,
                        fenneNor.effectDurationMs,
                        fenneNor.timelineIndex,
                        fenneNor.creationTimestampMs,
                        fenneNor.title,
                        fenneNor.titleIndex,
                        fenneNor.type,
                        fenneNor.squareSize
                    )
                }
            }

            is SerializableFenneNorParams.Sticker -> {
                createFenneNor(
                    fenneNor.uuid,
                    fenneNor.uri,
                    fenneNor.coordinates,
                    fenneNor.title,
                    fenneNor.startOnTimelineMs,
                    fenneNor.effectDurationMs,
                    fenneNor.timelineIndex,
                    fenneNor.creationTimestampMs,
                    fenneNor.isHiRes,
                    fenneNor.hiResUrl
                )
            }

            is SerializableFenneNorParams.Text -> {
                createFenneNorAsync(fenneNor)
            }
        }
    }

    selectionState.setTransitions(newFrameEffects)

    val musicTracksFromParams = createMusicTracks(editorEffects.musicEffects)
    selectionState.effectItems = musicTracksFromParams

    // Combine restored timed and object effects
    val restored = oldRestoredEffects + viewModelIterator
    // Only effects with drawable type 1 or 3 are recorded, in restored order; a null actionHistory
    // records nothing.
    restored.filter { effect ->
        effect.drawable.type == 3 ||
                effect.drawable.type == 1
    }.forEach { effect ->
        actionHistory?.recordEffect(effect.drawable, effect.drawable.type)
    }
    // Timed effects precede object effects in the applied list.
    selectionState.applyEffects(restored)
    processingFlag.set(false)

    postAppliedEffects()

    // Cancels the job restoreEffects launched; if it already finished this does nothing.
    playerJob?.cancel()

    _messages.value = EditorViewModel.Message.Hide
}
