// Stand-in for the AutoCut engine's progress callback.
package com.fenriro.sdk.visual_clip

interface VisualClipListener {
    fun shouldContinueProcessing(completedFramesCount: Int, totalFramesCount: Int): Boolean
}
