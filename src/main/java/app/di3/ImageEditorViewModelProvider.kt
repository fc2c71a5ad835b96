package app.di3

import android.content.Context
import app.cover.CoverImageViewModel
import app.editor3.ThumbCollectorRegistry
import app.effects.media.ClickGuard as MediaClickGuard
import app.json.EditorConfig
import app.json.EditorSession
import app.json.PlayerHolder
import player.VideoPlayerProvider
import qp.p_2
import app.draft2.FileValidator

/**
 * CoverImageViewModel takes config second and clickGuard after videoPlayerProvider, positionally.
 */
internal object ImageEditorViewModelProvider : p_2<iu.a_2, fu.a_2, CoverImageViewModel> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): CoverImageViewModel {
        val context: Context = rt.b_2.b(scope)
        // Dependencies are resolved in this order, which differs from the constructor's.
        val editorSession: EditorSession = scope.c(EditorSession::class, null, null)
        val playerHolder: PlayerHolder = scope.c(PlayerHolder::class, null, null)
        // FileValidator is selected by the "imageDataValidator" key.
        val fileValidator: FileValidator = scope.c(FileValidator::class, gu.b_2.b("imageDataValidator"), null)
        // ClickGuard comes from effects.media and is aliased to avoid a name clash.
        val clickGuard: MediaClickGuard = scope.c(MediaClickGuard::class, null, null)
        val videoPlayerProvider: VideoPlayerProvider = scope.c(VideoPlayerProvider::class, null, null)
        val thumbCollectorRegistry: ThumbCollectorRegistry = scope.c(ThumbCollectorRegistry::class, null, null)
        val config: EditorConfig = scope.c(EditorConfig::class, null, null)
        return CoverImageViewModel(context, config, editorSession, playerHolder, fileValidator, videoPlayerProvider, clickGuard, thumbCollectorRegistry)
    }
}
