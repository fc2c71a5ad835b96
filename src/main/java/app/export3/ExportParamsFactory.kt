/*
 * Contract for producing a list of ExportParams from effects, video ranges, music effects and
 * video volume.
 */
package app.export3

import app.music.MusicEffect
import app.video.VideoRangeList
import effect.timeline.EffectStacks

interface ExportParamsFactory {

    fun buildExportParams(
        effects: EffectStacks,
        videoRangeList: VideoRangeList,
        musicEffects: List<MusicEffect>,
        videoVolume: Float
    ): List<ExportParams>
}
