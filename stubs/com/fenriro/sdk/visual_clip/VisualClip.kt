// Stand-in for the AutoCut engine (native). It has no analysis, so it finds no themes; it still reports progress and stops when asked.
package com.fenriro.sdk.visual_clip

class VisualClip(
    val musicDbPath: String,
    val visualEffects: ArrayList<String>,
    val transitions: ArrayList<String>,
    private val listener: VisualClipListener
) {
    fun process(videos: ArrayList<VisualClipVideo>, framesPerSecond: Int, themesAmount: Int): ArrayList<String> {
        videos.forEachIndexed { i, _ ->
            if (!listener.shouldContinueProcessing(i, videos.size)) throw InterruptedException("AutoCut cancelled")
        }
        return ArrayList()
    }
}
