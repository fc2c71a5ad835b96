package app.di.modules

import android.app.Application
import app.draft2.DraftManager
import app.draft2.UriConverter
import app.timeline3.DraftManagerImpl
import app.camera.SlideSource
import app.json.EditorSession
import app.video.export.GifMaker
import rt.b_2

internal class FileStorageDefinition : Function2<iu.a_2, fu.a_2, DraftManager> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): DraftManager {
        // Uses the application context's filesDir, so the draft location does not depend on any
        // Activity.
        val file = (scope.c(Application::class, null, null) as Application).applicationContext.filesDir
        val uriConverter = scope.c(UriConverter::class, null, null) as UriConverter
        // SlideSource and EditorSession are not fetched while DraftManagerImpl is built.
        // SYNCHRONIZED makes the first .value fetch each one once, even under concurrent access. A
        // lookup failure surfaces then, not here.
        val lazySlideSource = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            scope.c(SlideSource::class, null, null) as SlideSource
        }
        val lazyEditorSession = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            scope.c(EditorSession::class, null, null) as EditorSession
        }
        val gifMaker = scope.c(GifMaker::class, null, null) as GifMaker
        return DraftManagerImpl(file, uriConverter, lazySlideSource, lazyEditorSession, gifMaker, b_2.b(scope))
    }

    companion object {
        val INSTANCE = FileStorageDefinition()
    }
}
