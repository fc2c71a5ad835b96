/*
 * Holds the editor's feature switches and limits as constructor values with defaults, exposing
 * some as properties and others through getter functions. The interaction checks combine the
 * master switch with the set of enabled poll kinds.
 */
package app.json

import app.editor3.PollKind
import java.util.concurrent.TimeUnit

class EditorConfig(
    val minDurationMs: Long = 1_500L,
    val maxDurationMs: Long = TimeUnit.MINUTES.toMillis(5),
    val apiKey: String = "",
    private val slideDurationMs: Long = 3_000L,
    private val supportsVideoImport: Boolean = true,
    private val supportsImageImport: Boolean = true,
    private val trimSupported: Boolean = true,
    private val showCameraSlideshowOverlay: Boolean = true,
    private val showGallerySlideshowOverlay: Boolean = true,
    private val maxGalleryVideoSources: Int = 1,
    val supportsConfigView: Boolean = false,
    val supportsMusicMixer: Boolean = true,
    val supportsColorEffects: Boolean = true,
    val supportsTextOnVideo: Boolean = true,
    val supportsInteractions: Boolean = true,
    val supportsStickersInteractions: Boolean = true,
    val supportsBlurEffects: Boolean = true,
    val maxTextLength: Int = -1,
    private val interactionKinds: Set<PollKind> = PollKind.values().toSet(),
) {
    /**
     * An empty interactionKinds turns every interaction kind off, even when supportsInteractions
     * is true.
     */
    fun hasInteractions(): Boolean = supportsInteractions && interactionKinds.isNotEmpty()

    fun isPollEnabled(): Boolean = hasInteractions() && PollKind.POLL in interactionKinds

    fun isInterestEnabled(): Boolean = hasInteractions() && PollKind.INTEREST in interactionKinds

    fun isQuizEnabled(): Boolean = hasInteractions() && PollKind.QUIZ in interactionKinds

    fun isQuestionEnabled(): Boolean = hasInteractions() && PollKind.QUESTION in interactionKinds

    /**
     * Whole seconds, truncated: the default 300 000 ms gives 300, and 90 500 ms would give 90.
     */
    fun maxDurationSeconds(): Long = TimeUnit.MILLISECONDS.toSeconds(maxDurationMs)

    fun isTrimSupported(): Boolean = trimSupported

    fun slideDurationMs(): Long = slideDurationMs

    /**
     * Images and slides share one duration, slideDurationMs, 3 000 ms by default.
     */
    fun imageDurationMs(): Long = slideDurationMs

    fun supportsVideoImport(): Boolean = supportsVideoImport

    fun supportsImageImport(): Boolean = supportsImageImport

    fun showCameraSlideshowOverlay(): Boolean = showCameraSlideshowOverlay

    fun showGallerySlideshowOverlay(): Boolean = showGallerySlideshowOverlay

    fun maxGalleryVideoSources(): Int = maxGalleryVideoSources
}
