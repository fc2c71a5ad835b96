package app.timeline2

import com.fenriro.sdk.core.effects.k_2
import effects.EffectItem

class EqualizerEffectsProvider(
    private val equalizerEffects: List<EffectItem<k_2>>
) : EffectsProvider {

    /**
     * Fixed order: track, voice recording, volume, the optional effects entry, then edit and
     * delete always last.
     */
    override fun provide(): List<TimelineAction> {
        val actions = arrayListOf<TimelineAction>(
            TimelineAction.AddTrack(),
            TimelineAction.AddVoiceRecording(),
            TimelineAction.Volume()
        )

        // The effects action is only offered when there are equalizer effects to choose from
        if (equalizerEffects.isNotEmpty()) {
            actions.add(TimelineAction.Effects())
        }

        actions.add(TimelineAction.Edit())
        actions.add(TimelineAction.Delete())
        return actions
    }
}
