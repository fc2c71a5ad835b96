/*
 * Builds per-clip audio filter stages from music clips, either from their fade settings or from
 * timeline speed effects. Both public builders collect GalleryArgs entries, each holding a clip
 * uuid, a start and end as Rational seconds, and a filter string such as afade or atempo. They
 * then pass the entries to configureAudioGraph. That function groups the entries by clip uuid and
 * wraps each group, sorted by start, in an AudioFilter, so clips with no entries are absent from
 * the returned map.
 */
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import app.music.MusicEffect
import effect.timeline.SpeedTimedEffect
import app.effects.media.Rational

fun List<MusicEffect>.buildFadeParams(): Map<ParcelUuid, AudioStage> {

    val audioParams: MutableList<GalleryArgs> = ArrayList()

    forEach { musicEffect ->

        val single = mutableListOf<GalleryArgs?>()

        val fadeIn = musicEffect.fadeEffect.fadeInDurationMs
        single.add(
                if (fadeIn == 0L) {
                    null
                } else {
                    GalleryArgs(
                            id = musicEffect.uuid,
                            startSec = Rational(0),
                            endSec = Rational(fadeIn, 1000),
                            filterArgs = "afade=t=in:d=${fadeIn}ms"
                    )
                }
        )
        val fadeOut = musicEffect.fadeEffect.fadeOutDurationMs
        single.add(
                if (fadeOut == 0L) {
                    null
                } else {
                    // The fade-out starts fadeOut before the clip's normal-speed end, e.g. 10000 -
                    // 2000 = 8000 ms (8 s), and runs open-ended to Long.MAX_VALUE.
                    val timeMs = musicEffect.normalSpeedEffectDurationMs - fadeOut
                    GalleryArgs(
                            id = musicEffect.uuid, startSec = Rational(timeMs, 1000),
                            endSec = Rational(Long.MAX_VALUE),
                            filterArgs = "afade=t=out:st=${timeMs}ms:d=${fadeOut}ms"
                    )
                }
        )
        audioParams += single.filterNotNull()
    }

    return configureAudioGraph(audioParams)
}

fun List<MusicEffect>.buildAudioFilters(speed: Iterable<SpeedTimedEffect>): Map<ParcelUuid, AudioStage> {
    // configureAudioGraph re-sorts each clip's entries by startSec with a stable sort, so this
    // order only decides ties.
    val effectsSorted = speed.sortedBy { tempoEffect -> tempoEffect.startTotal }

    val audioParams: MutableList<GalleryArgs> = ArrayList()
    for (startedInterval in effectsSorted) {
        audioParams += startedInterval.buildTempoParams(this)
    }

    return configureAudioGraph(audioParams)
}

private fun SpeedTimedEffect.buildTempoParams(audioList: List<MusicEffect>): List<GalleryArgs> {
    val filters = mutableListOf<GalleryArgs?>()
    audioList.forEach { audio ->
        val audioEndsMs = audio.startOnTimelineMs + audio.normalSpeedEffectDurationMs
        filters.add(
                if (endTotal < audio.startOnTimelineMs || audioEndsMs < startTotal) {
                    null
                } else {
                    GalleryArgs(
                            id = audio.uuid,
                            startSec = Rational(maxOf(startTotal - audio.startOnTimelineMs, 0), 1000),
                            endSec = Rational(minOf(endTotal - audio.startOnTimelineMs, audio.normalSpeedEffectDurationMs), 1000),
                            filterArgs = "atempo=${speed}"
                    )
                }
        )
    }

    return filters.filterNotNull()
}

private fun configureAudioGraph(audioParams: List<GalleryArgs>): Map<ParcelUuid, AudioStage> {
    return audioParams
            .groupBy { it.id }
            .filterValues { it.isNotEmpty() }
            .mapValues { entry ->
                AudioFilter(entry.value.sortedBy { it.startSec })
            }
}
