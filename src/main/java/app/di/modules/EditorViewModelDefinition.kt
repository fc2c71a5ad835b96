/*
 * Builds FenneNorEditorViewModel by resolving twenty-three collaborators one after another from
 * the Koin scope and passing them by name to its constructor. Every lookup finishes before the
 * constructor runs, so a missing binding makes Koin throw before any view model exists.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import android.content.Context
import app.alert.DialogHost
import app.captions3.CaptionsProcessor
import app.captions3.EffectFinder
import app.draft2.ConnectionMonitor
import app.draft2.DurationFormatter2
import app.editor3.EditorHistory
import app.editor3.ThumbCollectorRegistry
import app.editor3.AspectRatioProvider as EditorAspectRatioProvider
import app.editor4.ColorProvider
import app.editor4.ItemsProvider
import app.effect.MaskFactory
import app.effects.media.AspectRatioProvider
import app.effects.media.VibrationPlayer
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorConfig
import app.json.EditorSession
import app.json.StickerLoader
import app.fennenor.FenneNorEditorViewModel
import app.player.PlayerScaleType
import app.player.VideoPlayerProvider
import app.timeline.TimelineDataSource
import app.timeline.TimelineSettings

/**
 * Builds FenneNorEditorViewModel. The parametersHolder argument is never read, so everything
 * the view model gets comes from scope.
 */
internal class EditorViewModelDefinition private constructor() : Function2<Scope, ParametersHolder, FenneNorEditorViewModel> {
    override operator fun invoke(scope: Scope, parametersHolder: ParametersHolder): FenneNorEditorViewModel {
        // Lookups pass no qualifier and no parameters unless noted, so each takes the default
        // binding for its type in this scope.
        val context = scope.get(Context::class, null, null) as Context
        val videoPlayerProvider = scope.get(VideoPlayerProvider::class, null, null) as VideoPlayerProvider
        val maskFactory = scope.get(MaskFactory::class, null, null) as MaskFactory
        val editorHistory = scope.get(EditorHistory::class, null, null) as EditorHistory
        val editorConfig = scope.get(EditorConfig::class, null, null) as EditorConfig
        val editorSession = scope.get(EditorSession::class, null, null) as EditorSession
        val timelineSettings = scope.get(TimelineSettings::class, null, null) as TimelineSettings
        val stickerLoader = scope.get(StickerLoader::class, null, null) as StickerLoader
        val mediaSizeResolver = scope.get(MediaSizeResolver::class, null, null) as MediaSizeResolver
        val vibrationPlayer = scope.get(VibrationPlayer::class, null, null) as VibrationPlayer
        // Qualified lookup: only the DurationFormatter2 registered under timelineDurationFormatter
        // matches, and an unqualified DurationFormatter2 binding would not be used here.
        val durationFormatter = scope.get(DurationFormatter2::class, named("timelineDurationFormatter"), null) as DurationFormatter2
        val editorDataSource = scope.get(TimelineDataSource::class, null, null) as TimelineDataSource
        val dialogHost = scope.get(DialogHost::class, null, null) as DialogHost
        val mediaResolutionProvider = scope.get(MediaResolutionProvider::class, null, null) as MediaResolutionProvider
        // Also qualified, by editorVideoScaleType; ProjectViewModelDefinition resolves the same
        // two qualified names, so changing either name affects both view models.
        val playerScaleType = scope.get(PlayerScaleType::class, named("editorVideoScaleType"), null) as PlayerScaleType
        // Two unrelated types share the simple name AspectRatioProvider; the app.editor3 one is
        // imported as EditorAspectRatioProvider. The app.effects.media type goes to
        // displayRatioProvider and the app.editor3 type to adjustRatioProvider.
        val aspectRatioProvider = scope.get(AspectRatioProvider::class, null, null) as AspectRatioProvider
        val aspectRatioProvider2 = scope.get(EditorAspectRatioProvider::class, null, null) as EditorAspectRatioProvider
        val thumbCollectorRegistry = scope.get(ThumbCollectorRegistry::class, null, null) as ThumbCollectorRegistry
        val colorProvider = scope.get(ColorProvider::class, null, null) as ColorProvider
        val itemsProvider = scope.get(ItemsProvider::class, null, null) as ItemsProvider
        val captionsProcessor = scope.get(CaptionsProcessor::class, null, null) as CaptionsProcessor
        val effectFinder = scope.get(EffectFinder::class, null, null) as EffectFinder
        val connectionMonitor = scope.get(ConnectionMonitor::class, null, null) as ConnectionMonitor
        // Several parameter names differ from the locals: editorConfig goes in as fileConfig,
        // editorDataSource as sliderSource, timelineSettings as durationConfig, itemsProvider as
        // maskSource and playerScaleType as scaleType. Because the arguments are named, their
        // order here need not follow the constructor's.
        return FenneNorEditorViewModel(
            context = context,
            playerProvider = videoPlayerProvider,
            maskFactory = maskFactory,
            editorHistory = editorHistory,
            mediaSizeResolver = mediaSizeResolver,
            vibrationPlayer = vibrationPlayer,
            durationFormatter = durationFormatter,
            editorSession = editorSession,
            mediaResolutionProvider = mediaResolutionProvider,
            scaleType = playerScaleType,
            displayRatioProvider = aspectRatioProvider,
            adjustRatioProvider = aspectRatioProvider2,
            fileConfig = editorConfig,
            sliderSource = editorDataSource,
            durationConfig = timelineSettings,
            stickerLoader = stickerLoader,
            dialogHost = dialogHost,
            thumbCollectorRegistry = thumbCollectorRegistry,
            colorProvider = colorProvider,
            maskSource = itemsProvider,
            captionsProcessor = captionsProcessor,
            effectFinder = effectFinder,
            connectionMonitor = connectionMonitor
        )
    }

    /**
     * Shared function object handed to Koin; the private constructor keeps it the only instance.
     */
    companion object {
        val INSTANCE = EditorViewModelDefinition()
    }
}
