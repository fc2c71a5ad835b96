/*
 * Groups the clips, audio path, effect names and transition names passed to
 * EffectProcessor.process.
 */
package com.fenriro.sdk.core.effects

class EffectParams(
        val videoClips: List<VisualClipVideo2>,
        val audioDataPath: String,
        val visualEffects: List<String>,
        val transitions: List<String>
)
