/*
 * Resolves two storage pieces: a FileStorage built around the scope's FileProvider and, through
 * the nested DraftManagerDefinition, a DraftManagerImpl rooted in the application's files
 * directory. The draft manager gets its UriConverter and GifMaker at once, but SlideSource and
 * EditorSession only through lazies.
 */
package app.di.modules

import android.app.Application
import app.draft2.DraftManager
import app.draft2.FileProvider
import app.draft2.UriConverter
import app.timeline3.DraftManagerImpl
import app.camera.SlideSource
import app.json.EditorSession
import app.video.export.GifMaker
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import storage.FileStorage

object FileStorageDefinition: Function2<Scope, ParametersHolder, FileStorage> {

    override fun invoke(
        scope: Scope,
        params: ParametersHolder
    ): FileStorage {
        return FileStorage(
            fileProvider = scope.get(FileProvider::class)
        )
    }

    internal object DraftManagerDefinition : Function2<Scope, ParametersHolder, DraftManager> {
        override operator fun invoke(scope: Scope, parameters: ParametersHolder): DraftManager {
            // filesDir is taken from the application context, so drafts sit in app-private storage
            // whichever context asked for the manager.
            val file = (scope.get(Application::class, null, null) as Application).applicationContext.filesDir
            val uriConverter = scope.get(UriConverter::class, null, null) as UriConverter
            // The lookup runs on first access, and SYNCHRONIZED makes concurrent first accesses
            // share one resolved SlideSource.
            val lazySlideSource = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                scope.get(SlideSource::class, null, null) as SlideSource
            }
            val lazyEditorSession = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                scope.get(EditorSession::class, null, null) as EditorSession
            }
            val gifMaker = scope.get(GifMaker::class, null, null) as GifMaker
            return DraftManagerImpl(file, uriConverter, lazySlideSource, lazyEditorSession, gifMaker, scope.androidContext())
        }
    }
}
