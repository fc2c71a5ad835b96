/*
 * Draws music and voice timeline effects as SoundWaveView blocks. createEffectView builds a themed
 * view and sets its description, block duration and wave data. bindEffectView reuses an existing
 * view and pushes new wave data only when the waveform or effect duration changed. Both paths
 * derive the block duration from the view's block width and the current milliseconds-per-pixel
 * scale before handing over sound data. Colours are picked by effect type and combined with an
 * alpha value supplied by the caller.
 */
package app.timeline2

import android.content.Context
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import app.editor3.TimedEffectRenderer
import app.editor5.R.attr as AttrIds
import app.editor5.R.color as DrawableIds
import app.editor5.ImageDefaults
import app.model.TimelineEffect as Effect2
import music.format.EffectTextFormatter
import com.fenriro.android.sdk.ve.timeline.music.widget.SoundWaveView
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import files.ToastUtils

class SoundWaveViewBinder : TimedEffectRenderer {

    override fun bindEffectView(
        view: View,
        newEffect: Effect2,
        previousEffect: Effect2,
        timeMsPerPixel: Double,
    ) {
        // A view of any other type fails here with IllegalArgumentException; after the check, view
        // is smart-cast so its SoundWaveView methods can be called.
        require(view is SoundWaveView)
        // Both effects must be EditorMusicEffect or this throws IllegalArgumentException; the cast
        // gives access to waveData and the duration fields.
        require(newEffect is EditorMusicEffect && previousEffect is EditorMusicEffect)
        // Only a change in waveData or effectDurationMs triggers a rebind (compared with equals).
        // A change only to sourceDurationMs or startOnSourceMs leaves the view as it was.
        if (newEffect.waveData != previousEffect.waveData ||
            newEffect.effectDurationMs != previousEffect.effectDurationMs
        ) {
            with(view) {
                // Block duration is blockWidth divided by timeMsPerPixel, e.g. a blockWidth of 120
                // at 2.0 ms per pixel gives 60.
                setBlockDurationMs(blockWidth / timeMsPerPixel.toFloat())
                // Block duration is set before setSoundData so both use the same timeMsPerPixel, as in
                // createEffectView.
                setSoundData(
                    waveData = newEffect.waveData,
                    sourceDurationMs = newEffect.sourceDurationMs,
                    effectDurationMs = newEffect.effectDurationMs,
                    effectStartOnSourceMs = newEffect.startOnSourceMs
                )
            }
        }
    }

    @ColorInt
    override fun getEffectColor(
        context: Context,
        timedEffect: Effect2,
        @IntRange(from = 0, to = 255)
        alpha: Int,
    ): Int {
        // A VOICE music effect gets the voice colour and any other music type gets the music
        // colour. Any non-music effect falls back to the default colour.
        @ColorInt val color = when (timedEffect) {

            is EditorMusicEffect -> when (timedEffect.type) {
                MusicEffectType.VOICE -> {
                    ContextCompat.getColor(context, DrawableIds.VOICE_COLOR)
                }

                else -> {
                    ContextCompat.getColor(context, DrawableIds.MUSIC_COLOR)
                }
            }

            else -> {
                ContextCompat.getColor(context, DrawableIds.DEFAULT_COLOR)
            }
        }
        // Combines the chosen opaque colour with the 0–255 alpha through the shared helper.
        return TimedEffectRenderer.ColorUtils.withAlpha(this, color, alpha)
    }

    /**
     * Returns the same constant for every view; the view argument is not read.
     */
    @ColorInt
    override fun getBackgroundColor(view: View): Int = ImageDefaults.BACKGROUND

    override fun createEffectView(
        context: Context,
        info: Effect2,
        timeMsPerPixel: Double,
    ): View {
        // Throws IllegalArgumentException for anything but a music effect.
        require(info is EditorMusicEffect)
        // The view is inflated in a context wrapped with the theme resolved from the THEME
        // attribute, so its styling comes from that theme rather than the caller's.
        return SoundWaveView(
            ContextThemeWrapper(
                context,
                ToastUtils.resolveThemeResId(context, AttrIds.THEME)
            )
        ).also { view ->
            view.setDescriptionText(EffectTextFormatter.format(info))
            // Uses the same formula as bindEffectView, so a freshly created view and a rebound
            // view agree for the same scale.
            view.setBlockDurationMs(view.blockWidth / timeMsPerPixel.toFloat())
            view.setSoundData(
                waveData = info.waveData,
                sourceDurationMs = info.sourceDurationMs,
                effectDurationMs = info.effectDurationMs,
                effectStartOnSourceMs = info.startOnSourceMs
            )
        }
    }
}
