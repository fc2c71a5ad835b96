package app.di3

import android.content.Context
import app.alert.DialogHost
import app.autocut.AutoCutRepository
import app.captions3.CaptionsProcessor
import app.editor3.AspectRatioProvider as EditorAspectRatioProvider
import app.editor3.EditorEffects
import app.editor3.EditorHistory
import app.editor3.IndexPicker
import app.editor3.ThumbCollectorRegistry
import app.editor4.ItemsProvider
import app.effect.MaskFactory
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
import stickers.StickerKeyProvider
import app.draft2.DraftManager
import qp.p_2
import app.player.PlayerScaleType
import player.VideoPlayerProvider

/**
 * EditorViewModel takes 28 positional arguments, many of them interfaces of similar shape.
 */
internal object EditorViewModelProvider : p_2<iu.a_2, fu.a_2, EditorViewModel> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): EditorViewModel {
        // Context is obtained through the scope helper rather than by a class lookup like the
        // rest.
        val context: Context = rt.b_2.b(scope)
        // Dependencies are resolved in this order, which differs from the constructor's.
        val arEffectHandler: EditorArEffectHandler = scope.c(EditorArEffectHandler::class, null, null)
        val editorSession: EditorSession = scope.c(EditorSession::class, null, null)
        val stickerLoader: StickerLoader = scope.c(StickerLoader::class, null, null)
        val config: EditorConfig = scope.c(EditorConfig::class, null, null)
        val editorEffects: EditorEffects = scope.c(EditorEffects::class, null, null)
        val stickerKeyProvider: StickerKeyProvider = scope.c(StickerKeyProvider::class, null, null)
        val musicEffectsController: MusicEffectsController = scope.c(MusicEffectsController::class, null, null)
        val captionsProcessor: CaptionsProcessor = scope.c(CaptionsProcessor::class, null, null)
        val mediaResolutionProvider: MediaResolutionProvider = scope.c(MediaResolutionProvider::class, null, null)
        val videoPlayerProvider: VideoPlayerProvider = scope.c(VideoPlayerProvider::class, null, null)
        val fenneNorHandler: FenneNorHandler = scope.c(FenneNorHandler::class, null, null)
        val editorHistory: EditorHistory = scope.c(EditorHistory::class, null, null)
        val playerHolder: PlayerHolder = scope.c(PlayerHolder::class, null, null)
        val draftManager: DraftManager = scope.c(DraftManager::class, null, null)
        val maskFactory: MaskFactory = scope.c(MaskFactory::class, null, null)
        // Two AspectRatioProvider types exist here; this one is the editor3 type, aliased.
        val editorAspectRatioProvider: EditorAspectRatioProvider = scope.c(EditorAspectRatioProvider::class, null, null)
        val mediaSizeResolver: MediaSizeResolver = scope.c(MediaSizeResolver::class, null, null)
        val saveMode: SaveMode = scope.c(SaveMode::class, null, null)
        // PlayerScaleType is selected by the "editorVideoScaleType" key, not by its type alone.
        val scaleType: PlayerScaleType = scope.c(PlayerScaleType::class, gu.b_2.b("editorVideoScaleType"), null)
        val itemsProvider: ItemsProvider = scope.c(ItemsProvider::class, null, null)
        val aspectRatioProvider: AspectRatioProvider = scope.c(AspectRatioProvider::class, null, null)
        val thumbCollectorRegistry: ThumbCollectorRegistry = scope.c(ThumbCollectorRegistry::class, null, null)
        val indexPicker: IndexPicker = scope.c(IndexPicker::class, null, null)
        // PopupFactory is shared with DraftOptionsViewModelProvider, so the "editorBackDialog" key
        // selects this dialog.
        val backDialog: PopupFactory = scope.c(PopupFactory::class, gu.b_2.b("editorBackDialog"), null)
        val dialogHost: DialogHost = scope.c(DialogHost::class, null, null)
        val autoCutRepository: AutoCutRepository = scope.c(AutoCutRepository::class, null, null)
        // Boolean is a plain type, so the "autoCutConfigured" key decides which flag arrives.
        val autoCutConfigured: Boolean = scope.c(Boolean::class, gu.b_2.b("autoCutConfigured"), null)
        // Constructor order, not resolution order, decides each argument, so do not swap the two
        // AspectRatioProviders.
        return EditorViewModel(context, arEffectHandler, editorSession, stickerLoader, musicEffectsController, config, editorEffects, stickerKeyProvider, captionsProcessor, mediaResolutionProvider, mediaSizeResolver, videoPlayerProvider, fenneNorHandler, editorHistory, playerHolder, draftManager, maskFactory, editorAspectRatioProvider, saveMode, scaleType, itemsProvider, aspectRatioProvider, thumbCollectorRegistry, indexPicker, backDialog, dialogHost, autoCutRepository, autoCutConfigured)
    }
}
