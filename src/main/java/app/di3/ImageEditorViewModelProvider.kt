/*
 * Builds the CoverImageViewModel from the Android context and seven scope lookups, then passes
 * them to its constructor in a different order. The FileValidator is the one qualified
 * "imageDataValidator". MediaClickGuard is an import alias for app.effects.media.ClickGuard.
 */
package app.di3

import android.content.Context
import app.cover.CoverImageViewModel
import app.editor3.ThumbCollectorRegistry
import app.effects.media.ClickGuard as MediaClickGuard
import app.json.EditorConfig
import app.json.EditorSession
import app.json.PlayerHolder
import app.player.VideoPlayerProvider
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import app.draft2.FileValidator

internal object ImageEditorViewModelProvider : Function2<Scope, ParametersHolder, CoverImageViewModel> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): CoverImageViewModel {
        // This fails here, before any lookup, if Koin has no Android context.
        val context: Context = scope.androidContext()
        // Dependencies are resolved in this order, which differs from the constructor's.
        val editorSession: EditorSession = scope.get(EditorSession::class, null, null)
        val playerHolder: PlayerHolder = scope.get(PlayerHolder::class, null, null)
        val fileValidator: FileValidator = scope.get(FileValidator::class, named("imageDataValidator"), null)
        val clickGuard: MediaClickGuard = scope.get(MediaClickGuard::class, null, null)
        val videoPlayerProvider: VideoPlayerProvider = scope.get(VideoPlayerProvider::class, null, null)
        val thumbCollectorRegistry: ThumbCollectorRegistry = scope.get(ThumbCollectorRegistry::class, null, null)
        // This is resolved last but passed as the second argument, between context and
        // editorSession.
        val config: EditorConfig = scope.get(EditorConfig::class, null, null)
        // clickGuard is resolved fourth but lands seventh, after videoPlayerProvider. Swapping two
        // arguments of compatible types here would still compile.
        return CoverImageViewModel(context, config, editorSession, playerHolder, fileValidator, videoPlayerProvider, clickGuard, thumbCollectorRegistry)
    }
}
