/*
 * Builds BlurEffectEditorViewModel from sixteen bindings resolved from the Koin scope, and the
 * parameters argument is never read. All lookups finish before the constructor runs, so a missing
 * binding aborts creation. Every binding except BlurSettings is also resolved by
 * EditorViewModelDefinition, including the two qualified names.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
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

internal class ProjectViewModelDefinition : Function2<Scope, ParametersHolder, BlurEffectEditorViewModel> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): BlurEffectEditorViewModel {
        val context = scope.get(Context::class, null, null) as Context
        val playerProvider = scope.get(VideoPlayerProvider::class, null, null) as VideoPlayerProvider
        val maskFactory = scope.get(MaskFactory::class, null, null) as MaskFactory
        // EditorHistory goes in as effectsRepository and VibrationPlayer as vibrationManager;
        // since the arguments are named, these lookups can be reordered without changing which
        // value reaches which parameter.
        val editorHistory = scope.get(EditorHistory::class, null, null) as EditorHistory
        val mediaSizeResolver = scope.get(MediaSizeResolver::class, null, null) as MediaSizeResolver
        val vibrationPlayer = scope.get(VibrationPlayer::class, null, null) as VibrationPlayer
        // Qualified by timelineDurationFormatter, so only the DurationFormatter2 registered under
        // that name matches.
        val durationFormatter = scope.get(DurationFormatter2::class, named("timelineDurationFormatter"), null) as DurationFormatter2
        val editorSession = scope.get(EditorSession::class, null, null) as EditorSession
        val mediaResolutionProvider = scope.get(MediaResolutionProvider::class, null, null) as MediaResolutionProvider
        // Qualified by editorVideoScaleType, the same name the FenneNor editor view model uses.
        val scaleType = scope.get(PlayerScaleType::class, named("editorVideoScaleType"), null) as PlayerScaleType
        val timelineSettings = scope.get(TimelineSettings::class, null, null) as TimelineSettings
        val dialogHost = scope.get(DialogHost::class, null, null) as DialogHost
        val blurSettings = scope.get(BlurSettings::class, null, null) as BlurSettings
        // The aliasing is the reverse of EditorViewModelDefinition: the bare name
        // AspectRatioProvider means the app.editor3 type, and the app.effects.media type is
        // MediaAspectRatioProvider. The app.effects.media type goes to aspectRatioProvider and the
        // app.editor3 type to thumbAspectProvider.
        val displayRatioProvider = scope.get(MediaAspectRatioProvider::class, null, null) as MediaAspectRatioProvider
        val adjustRatioProvider = scope.get(AspectRatioProvider::class, null, null) as AspectRatioProvider
        val thumbCollectorRegistry = scope.get(ThumbCollectorRegistry::class, null, null) as ThumbCollectorRegistry
        // timelineSettings is passed as objectEditorConfig and blurSettings as actionsProvider.
        return BlurEffectEditorViewModel(
            context = context,
            videoPlayerProvider = playerProvider,
            maskRenderFactory = maskFactory,
            effectsRepository = editorHistory,
            mediaSizeResolver = mediaSizeResolver,
            vibrationManager = vibrationPlayer,
            timelineDurationFormatter = durationFormatter,
            sessionHelper = editorSession,
            mediaResolutionProvider = mediaResolutionProvider,
            playerScaleType = scaleType,
            aspectRatioProvider = displayRatioProvider,
            thumbAspectProvider = adjustRatioProvider,
            objectEditorConfig = timelineSettings,
            confirmationDialogProvider = dialogHost,
            actionsProvider = blurSettings,
            thumbCollectorsCache = thumbCollectorRegistry
        )
    }

    companion object {
        val INSTANCE = ProjectViewModelDefinition()
    }
}
