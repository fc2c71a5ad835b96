/*
 * Assembles the main EditorViewModel. It takes the Android context from Koin, resolves each
 * collaborator from the calling scope one by one into typed locals, and then passes them
 * positionally to the constructor. Three lookups use qualifiers to choose among bindings of one
 * type: the "editorVideoScaleType" PlayerScaleType, the "editorBackDialog" PopupFactory and the
 * "autoCutConfigured" Boolean. Every lookup runs before construction, so a missing definition
 * makes the call fail before any view model exists.
 */
package app.di3

import android.content.Context
import app.alert.DialogHost
import app.autocut.AutoCutRepository
import app.captions3.CaptionsProcessor
import app.editor3.EditorEffects
import app.editor3.EditorHistory
import app.editor3.ThumbCollectorRegistry
import app.editor4.ItemsProvider
import app.effects.media.AspectRatioProvider
import app.effects.media.SaveMode
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorArEffectHandler
import app.json.EditorConfig
import app.json.EditorSession
import app.json.FenneNorHandler
import app.json.PlayerHolder
import app.json.StickerLoader
import app.session.effects.MusicEffectsController
import app.ui.PopupFactory
import editor.EditorViewModel
import app.draft2.DraftManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import app.player.PlayerScaleType
import app.player.VideoPlayerProvider

/**
 * EditorViewModel takes 25 positional arguments, many of them interfaces of similar shape.
 */
internal object EditorViewModelProvider : Function2<Scope, ParametersHolder, EditorViewModel> {
    /**
     * The ParametersHolder is ignored, so callers can't inject values at creation time; every
     * input comes from the scope.
     */
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): EditorViewModel {
        // androidContext() throws if Koin was started without an Android context, which stops
        // construction before any other lookup.
        val context: Context = scope.androidContext()
        // Dependencies are resolved in this order, which differs from the constructor's.
        val arEffectHandler: EditorArEffectHandler = scope.get(EditorArEffectHandler::class, null, null)
        val editorSession: EditorSession = scope.get(EditorSession::class, null, null)
        val stickerLoader: StickerLoader = scope.get(StickerLoader::class, null, null)
        val config: EditorConfig = scope.get(EditorConfig::class, null, null)
        val editorEffects: EditorEffects = scope.get(EditorEffects::class, null, null)
        // This is resolved sixth among these lookups, after config and editorEffects, but it is
        // passed as the fifth constructor argument, right after stickerLoader.
        val musicEffectsController: MusicEffectsController = scope.get(MusicEffectsController::class, null, null)
        val captionsProcessor: CaptionsProcessor = scope.get(CaptionsProcessor::class, null, null)
        val mediaResolutionProvider: MediaResolutionProvider = scope.get(MediaResolutionProvider::class, null, null)
        val videoPlayerProvider: VideoPlayerProvider = scope.get(VideoPlayerProvider::class, null, null)
        val fenneNorHandler: FenneNorHandler = scope.get(FenneNorHandler::class, null, null)
        val editorHistory: EditorHistory = scope.get(EditorHistory::class, null, null)
        val playerHolder: PlayerHolder = scope.get(PlayerHolder::class, null, null)
        val draftManager: DraftManager = scope.get(DraftManager::class, null, null)
        // This is resolved after draftManager but passed tenth, right after
        // mediaResolutionProvider. Because the arguments are positional, the compiler only checks
        // that each value's type fits its slot.
        val mediaSizeResolver: MediaSizeResolver = scope.get(MediaSizeResolver::class, null, null)
        val saveMode: SaveMode = scope.get(SaveMode::class, null, null)
        // Without named("editorVideoScaleType"), Koin would look for an unqualified
        // PlayerScaleType, which is a separate definition from this qualified one.
        val scaleType: PlayerScaleType = scope.get(PlayerScaleType::class, named("editorVideoScaleType"), null)
        val itemsProvider: ItemsProvider = scope.get(ItemsProvider::class, null, null)
        val aspectRatioProvider: AspectRatioProvider = scope.get(AspectRatioProvider::class, null, null)
        val thumbCollectorRegistry: ThumbCollectorRegistry = scope.get(ThumbCollectorRegistry::class, null, null)
        // The qualifier makes this the "editorBackDialog" PopupFactory rather than the
        // "draftOptionsDialog" one used by the drafts screen.
        val backDialog: PopupFactory = scope.get(PopupFactory::class, named("editorBackDialog"), null)
        val dialogHost: DialogHost = scope.get(DialogHost::class, null, null)
        val autoCutRepository: AutoCutRepository = scope.get(AutoCutRepository::class, null, null)
        // A bare Boolean type says nothing about meaning, so the "autoCutConfigured" qualifier is
        // what selects this flag.
        val autoCutConfigured: Boolean = scope.get(Boolean::class, named("autoCutConfigured"), null)
        // Constructor order, not resolution order, decides each argument.
        return EditorViewModel(context, arEffectHandler, editorSession, stickerLoader, musicEffectsController, config, editorEffects, captionsProcessor, mediaResolutionProvider, mediaSizeResolver, videoPlayerProvider, fenneNorHandler, editorHistory, playerHolder, draftManager, saveMode, scaleType, itemsProvider, aspectRatioProvider, thumbCollectorRegistry, backDialog, dialogHost, autoCutRepository, autoCutConfigured)
    }
}
