package editor

import android.os.ParcelUuid

/**
 * Apply high-resolution GIF effect.
 */
internal suspend fun EditorViewModel.applyHiResGif(gifId: ParcelUuid) {
    // Applying is just selecting the effect by its gifId.
    onEffectSelected(gifId)
}
