/*
 * Describes one music track on the editor timeline as an immutable value that serves as both a
 * MusicEffect and a TimelineEffect, with source and timeline positions and durations in
 * milliseconds, plus volume, equalizer, fade and waveform data.
 */
package com.fenriro.sdk.veui.domain.effects

import android.net.Uri
import android.os.ParcelUuid

import androidx.annotation.Keep

import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.ExportManager

import app.music.MusicEffect

import app.model.TimelineEffect

import app.effects.media.SoundRawData

/**
 * Keep stops code shrinking from removing or renaming this class. Being a data class, copy() with
 * a new sourceUri leaves initialUri unchanged, because the default is applied only at
 * construction.
 */
@Keep
data class EditorMusicEffect(
    override val uuid: ParcelUuid,
    override val sourceUri: Uri,
    override val effectDurationMs: Long,
    override val startOnSourceMs: Long,
    override val startOnTimelineMs: Long,
    override val volume: Float,
    override val timelineIndex: Int,
    override val playUri: Uri,
    override val normalSpeedEffectDurationMs: Long,
    override val equalizerEffect: EqualizerEffect?,
    override val fadeEffect: ExportManager,
    val sourceTitle: String,
    val sourceDurationMs: Long,
    val waveData: SoundRawData?,
    val type: MusicEffectType,
    val sourceArtist: String? = null,
    // Falls back to the source when no separate initial uri is given
    val initialUri: Uri = sourceUri
) : MusicEffect, TimelineEffect
