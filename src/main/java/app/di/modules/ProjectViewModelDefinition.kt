package app.di.modules

import android.content.Context
import app.blur.BlurSettings
import app.blur.editor.BlurEffectEditorViewModel
import app.draft2.DurationFormatter2
import app.editor3.AspectRatioProvider
import app.editor3.EditorHistory
import app.editor3.ThumbCollectorRegistry
import app.alert.DialogHost
import app.effect.MaskFactory
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorSession
import app.effects.media.AspectRatioProvider as MediaAspectRatioProvider
import app.effects.media.VibrationPlayer
import app.player.PlayerScaleType
import app.player.VideoPlayerProvider
import app.timeline.TimelineSettings

/**
 * Builds BlurEffectEditorViewModel. The parameters argument is never read.
 */
internal class ProjectViewModelDefinition : Function2<iu.a_2, fu.a_2, BlurEffectEditorViewModel> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): BlurEffectEditorViewModel {
        // All lookups finish before construction, so a failing lookup or cast throws before the
        // view model exists.
        val context = scope.c(Context::class, null, null) as Context
        val playerProvider = scope.c(VideoPlayerProvider::class, null, null) as VideoPlayerProvider
        val maskFactory = scope.c(MaskFactory::class, null, null) as MaskFactory
        val editorHistory = scope.c(EditorHistory::class, null, null) as EditorHistory
        val mediaSizeResolver = scope.c(MediaSizeResolver::class, null, null) as MediaSizeResolver
        val vibrationPlayer = scope.c(VibrationPlayer::class, null, null) as VibrationPlayer
        // These named lookups use the same strings as EditorViewModelDefinition; keep them in
        // step.
        val durationFormatter = scope.c(DurationFormatter2::class, gu.b_2.b("timelineDurationFormatter"), null) as DurationFormatter2
        val editorSession = scope.c(EditorSession::class, null, null) as EditorSession
        val mediaResolutionProvider = scope.c(MediaResolutionProvider::class, null, null) as MediaResolutionProvider
        val scaleType = scope.c(PlayerScaleType::class, gu.b_2.b("editorVideoScaleType"), null) as PlayerScaleType
        val timelineSettings = scope.c(TimelineSettings::class, null, null) as TimelineSettings
        val dialogHost = scope.c(DialogHost::class, null, null) as DialogHost
        val blurSettings = scope.c(BlurSettings::class, null, null) as BlurSettings
        // The aliases here are the reverse of EditorViewModelDefinition, since the app.editor3
        // type is the unaliased one. The mapping still matches: app.effects.media goes to
        // displayRatioProvider and app.editor3 goes to adjustRatioProvider.
        val displayRatioProvider = scope.c(MediaAspectRatioProvider::class, null, null) as MediaAspectRatioProvider
        val adjustRatioProvider = scope.c(AspectRatioProvider::class, null, null) as AspectRatioProvider
        val thumbCollectorRegistry = scope.c(ThumbCollectorRegistry::class, null, null) as ThumbCollectorRegistry
        // timelineSettings is passed as durationConfig. blurSettings has no counterpart in the
        // object-effect editor.
        return BlurEffectEditorViewModel(
            context = context,
            playerProvider = playerProvider,
            maskFactory = maskFactory,
            editorHistory = editorHistory,
            mediaSizeResolver = mediaSizeResolver,
            vibrationPlayer = vibrationPlayer,
            durationFormatter = durationFormatter,
            editorSession = editorSession,
            mediaResolutionProvider = mediaResolutionProvider,
            scaleType = scaleType,
            displayRatioProvider = displayRatioProvider,
            adjustRatioProvider = adjustRatioProvider,
            durationConfig = timelineSettings,
            dialogHost = dialogHost,
            blurSettings = blurSettings,
            thumbCollectorRegistry = thumbCollectorRegistry
        )
    }

    companion object {
        val INSTANCE = ProjectViewModelDefinition()
    }
}
