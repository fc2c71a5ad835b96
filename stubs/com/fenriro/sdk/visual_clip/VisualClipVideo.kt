// Stand-in for the AutoCut engine's input clip.
package com.fenriro.sdk.visual_clip

data class VisualClipVideo(val path: String, val startPosition: Float, val duration: Float)
