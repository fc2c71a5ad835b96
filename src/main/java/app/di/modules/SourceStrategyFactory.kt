/*
 * Builds the DraftExportTask. invoke first resolves three session tasks, then reads the
 * ExportFormat binding and builds a DraftExportSession for ZIP or a DraftExporter for FOLDER. Both
 * branches take the same Android context and the same eleven further scope bindings and pass them
 * under the same argument names, so only the class that gets built differs. The when is an
 * expression without an else, so it compiles only while ZIP and FOLDER are the only ExportFormat
 * cases.
 */
package app.di.modules

import app.camera.SlideSource
import app.draft2.DraftExportTask
import app.draft2.DraftManager
import app.draft2.FileValidator
import app.draft2.TrackValidator
import app.editor3.EditorEffects
import app.editor4.ColorProvider
import app.effects.media.AspectRatioProvider
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.export2.DraftExportSession
import app.export2.DraftExporter
import app.export2.ExportFormat
import app.json.EditorSession
import app.session.SessionTask
import app.session.effects.AspectSettingsController
import app.session.effects.MusicEffectsController
import app.alvevo.repository.ArEffectsRepositoryProvider
import storage.FileStorage
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal class SourceStrategyFactory private constructor() : Function2<Scope, ParametersHolder, DraftExportTask> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): DraftExportTask {
        // Built before the format is read and passed as sessionProviders in both branches. Each
        // binding is cast to SessionTask<*>, so FileStorage, AspectSettingsController and
        // MusicEffectsController must implement it or the cast throws; the list keeps this order.
        val tasks = listOf<SessionTask<*>>(
            scope.get(FileStorage::class, null, null) as SessionTask<*>,
            scope.get(AspectSettingsController::class, null, null) as SessionTask<*>,
            scope.get(MusicEffectsController::class, null, null) as SessionTask<*>
        )
        // The format comes from the scope, not from parameters, so the export kind is whatever
        // that binding yields when this runs.
        return when (scope.get(ExportFormat::class, null, null) as ExportFormat) {
            ExportFormat.ZIP -> {
                // androidContext() returns the context given when Koin was started and throws if
                // none was set.
                val context = scope.androidContext()
                val storageProvider = scope.get(DraftManager::class, null, null) as DraftManager
                val cameraSessionHelper = scope.get(SlideSource::class, null, null) as SlideSource
                val editorSession = scope.get(EditorSession::class, null, null) as EditorSession
                val editorEffects = scope.get(EditorEffects::class, null, null) as EditorEffects
                val mediaSizeResolver = scope.get(MediaSizeResolver::class, null, null) as MediaSizeResolver
                val mediaResolutionProvider = scope.get(MediaResolutionProvider::class, null, null) as MediaResolutionProvider
                val aspectRatioProvider = scope.get(AspectRatioProvider::class, null, null) as AspectRatioProvider
                val colorProvider = scope.get(ColorProvider::class, null, null) as ColorProvider
                val trackValidator = scope.get(TrackValidator::class, null, null) as TrackValidator
                // The only qualified lookup in this branch: the FileValidator named
                // videoDataValidator is passed as videoValidator.
                val fileValidator = scope.get(FileValidator::class, named("videoDataValidator"), null) as FileValidator
                // getRepository is called now, so the constructor receives the repository returned
                // at this moment, not the provider.
                val sourceRepository =
                    (scope.get(ArEffectsRepositoryProvider::class, null, null) as ArEffectsRepositoryProvider).getRepository()
                // The ZIP branch passes the DraftManager as draftManager, the SlideSource as
                // cameraSessionHelper and the EditorSession as editorSessionHelper.
                DraftExportSession(
                    context = context,
                    draftManager = storageProvider,
                    cameraSessionHelper = cameraSessionHelper,
                    editorSessionHelper = editorSession,
                    sessionProviders = tasks,
                    editorEffects = editorEffects,
                    mediaSizeResolver = mediaSizeResolver,
                    mediaResolutionProvider = mediaResolutionProvider,
                    aspectRatioProvider = aspectRatioProvider,
                    arEffectsRepository = sourceRepository,
                    trackValidator = trackValidator,
                    videoValidator = fileValidator,
                    colorProvider = colorProvider
                )
            }

            // The FOLDER branch repeats the ZIP lookups one for one, so changing a binding for one
            // format means editing both branches to keep them matching.
            ExportFormat.FOLDER -> {
                val context = scope.androidContext()
                val storageProvider = scope.get(DraftManager::class, null, null) as DraftManager
                val cameraSessionHelper = scope.get(SlideSource::class, null, null) as SlideSource
                val editorSession = scope.get(EditorSession::class, null, null) as EditorSession
                val editorEffects = scope.get(EditorEffects::class, null, null) as EditorEffects
                val mediaSizeResolver = scope.get(MediaSizeResolver::class, null, null) as MediaSizeResolver
                val mediaResolutionProvider = scope.get(MediaResolutionProvider::class, null, null) as MediaResolutionProvider
                val aspectRatioProvider = scope.get(AspectRatioProvider::class, null, null) as AspectRatioProvider
                val colorProvider = scope.get(ColorProvider::class, null, null) as ColorProvider
                val trackValidator = scope.get(TrackValidator::class, null, null) as TrackValidator
                val fileValidator = scope.get(FileValidator::class, named("videoDataValidator"), null) as FileValidator
                val sourceRepository =
                    (scope.get(ArEffectsRepositoryProvider::class, null, null) as ArEffectsRepositoryProvider).getRepository()
                // DraftExporter receives exactly the same named arguments as DraftExportSession
                // above.
                DraftExporter(
                    context = context,
                    draftManager = storageProvider,
                    cameraSessionHelper = cameraSessionHelper,
                    editorSessionHelper = editorSession,
                    sessionProviders = tasks,
                    editorEffects = editorEffects,
                    mediaSizeResolver = mediaSizeResolver,
                    mediaResolutionProvider = mediaResolutionProvider,
                    aspectRatioProvider = aspectRatioProvider,
                    arEffectsRepository = sourceRepository,
                    trackValidator = trackValidator,
                    videoValidator = fileValidator,
                    colorProvider = colorProvider
                )
            }
        }
    }

    companion object {
        /**
         * Sole instance handed to Koin; the constructor is private.
         */
        val INSTANCE = SourceStrategyFactory()
    }
}
