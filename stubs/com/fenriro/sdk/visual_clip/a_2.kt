// Stand-in for the AutoCut engine's factory.
package com.fenriro.sdk.visual_clip

object a_2 {
    @JvmStatic
    fun a(musicDbPath: String, visualEffects: ArrayList<String>, transitions: ArrayList<String>, listener: VisualClipListener): VisualClip? =
        VisualClip(musicDbPath, visualEffects, transitions, listener)
}
