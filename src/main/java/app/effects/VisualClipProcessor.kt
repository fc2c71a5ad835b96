package app.effects

import com.fenriro.sdk.core.effects.u_2
import com.fenriro.sdk.core.effects.v_2
import com.fenriro.sdk.visual_clip.VisualClip
import com.fenriro.sdk.visual_clip.VisualClipListener
import com.fenriro.sdk.visual_clip.VisualClipVideo

class VisualClipProcessor : v_2 {

    /**
     * Throws if the clip cannot be created; otherwise returns what process produced.
     */
    override suspend fun a(params: u_2, shouldContinueProcessing: () -> Boolean): List<String>? {
        val visualClip = createVisualClip(
            musicDbPath = params.a(),
            visualEffects = params.d(),
            transitions = params.b(),
            visualClipListener = object : VisualClipListener {
                // Frame counts are ignored, so only the caller's lambda decides whether to
                // continue.
                override fun shouldContinueProcessing(completedFramesCount: Int, totalFramesCount: Int): Boolean {
                    return shouldContinueProcessing.invoke()
                }
            }
        ) ?: throw Exception("Can't create VisualClip instance")

        var result: List<String>? = null
        // Processing runs on a WorkThread so it has a current EGL context. join blocks the calling
        // thread until the work ends.
        WorkThread {
            val visualClips = params.c().map { VisualClipVideo(it.c(), it.b(), it.a()) }


            result = processFrames(visualClip, ArrayList(visualClips))
        }.apply {
            start()
            join()
        }

        // join makes the write to result inside the thread visible here.
        return result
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
