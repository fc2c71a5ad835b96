/*
 * Renders a visual clip from effect parameters through the SDK. `process` creates the SDK
 * VisualClip with a listener that defers each progress check to the caller's
 * shouldContinueProcessing. It then runs processing on a WorkThread and waits for that thread to
 * finish. The returned list of strings is the processing result, or an empty list if no result was
 * set.
 */
package app.effects

import com.fenriro.sdk.core.effects.EffectParams
import com.fenriro.sdk.core.effects.EffectProcessor
import com.fenriro.sdk.visual_clip.VisualClip
import com.fenriro.sdk.visual_clip.VisualClipListener
import com.fenriro.sdk.visual_clip.VisualClipVideo

class VisualClipProcessor : EffectProcessor {

    override suspend fun process(params: EffectParams, shouldContinueProcessing: () -> Boolean): List<String> {
        val visualClip = createVisualClip(
            musicDbPath = params.audioDataPath,
            visualEffects = params.visualEffects,
            transitions = params.transitions,
            visualClipListener = object : VisualClipListener {
                // The frame counts are ignored; only the caller's lambda decides whether to
                // continue.
                override fun shouldContinueProcessing(completedFramesCount: Int, totalFramesCount: Int): Boolean {
                    return shouldContinueProcessing.invoke()
                }
            }
        ) ?: throw Exception("Can't create VisualClip instance")

        var result: List<String>? = null
        // Processing runs on a WorkThread so an EGL context is current on that thread; join blocks
        // the calling thread, not just the coroutine, until the work ends.
        WorkThread {
            // Each clip keeps its source path, start position and duration.
            val visualClips = params.videoClips.map { VisualClipVideo(it.videoSourcePath, it.startPosition, it.duration) }


            result = processFrames(visualClip, ArrayList(visualClips))
        }.apply {
            start()
            join()
        }

        return result ?: emptyList()
    }

    companion object {
        private const val THEMES_AMOUNT = 30
    }

    private fun createVisualClip(
        musicDbPath: String,
        visualEffects: List<String>,
        transitions: List<String>,
        visualClipListener: VisualClipListener
    ): VisualClip? {
        return com.fenriro.sdk.visual_clip.a_2.a(
            musicDbPath,
            ArrayList(visualEffects),
            ArrayList(transitions),
            visualClipListener
        )
    }

    private fun processFrames(visualClip: VisualClip, visualClips: ArrayList<VisualClipVideo>): ArrayList<String> {
        return visualClip.process(
            visualClips,
            5,
            THEMES_AMOUNT
        )
    }
}
