/*
 * Stored form of a music effect, meant to be written and read as data. It holds the source, play
 * and initial uris and where the effect sits on the source and on the timeline. It also holds
 * volume, type and durations, with an optional equalizer filter and artist.
 */
package com.fenriro.sdk.veui.domain

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.veui.domain.effects.MusicEffectType

data class SerializableMusicEffectParams(
    val uuid: ParcelUuid,
    val sourceUri: Uri,
    val playUri: Uri,
    val equalizerEffectFilter: String?,
    val effectDurationMs: Long,
    val startOnSourceMs: Long,
    val startOnTimelineMs: Long,
    val volume: Float,
    val timelineIndex: Int,
    val sourceTitle: String,
    val sourceDurationMs: Long,
    val type: MusicEffectType,
    val normalSpeedEffectDurationMs: Long,
    val initialUri: Uri,
    val sourceArtist: String?,
    val fadeEffect: l_2
) : SerializableEffectParams
