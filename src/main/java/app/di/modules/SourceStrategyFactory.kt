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
import app.cleanup.SessionCleanupTask
import rt.b_2

/**
 * Picks the export implementation from ExportFormat: ZIP gives DraftExportSession and FOLDER gives
 * DraftExporter. Both receive the same set of dependencies.
 */
internal class SourceStrategyFactory private constructor() : Function2<iu.a_2, fu.a_2, DraftExportTask> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): DraftExportTask {
        // The three tasks are fetched in this order before the format is checked. Each is cast to
        // SessionTask, so an object not implementing it throws ClassCastException. Both branches
        // receive this same list instance.
        val tasks = listOf<SessionTask>(
            scope.c(SessionCleanupTask::class, null, null) as SessionTask,
            scope.c(AspectSettingsController::class, null, null) as SessionTask,
            scope.c(MusicEffectsController::class, null, null) as SessionTask
        )
        // A when used as the return value must be exhaustive. Adding an ExportFormat constant
        // stops compilation here until a branch is added for it.
        return when (scope.c(ExportFormat::class, null, null) as ExportFormat) {
            ExportFormat.ZIP -> {
                val context = b_2.b(scope)
                val storageProvider = scope.c(DraftManager::class, null, null) as DraftManager
                val cameraSessionHelper = scope.c(SlideSource::class, null, null) as SlideSource
                val editorSession = scope.c(EditorSession::class, null, null) as EditorSession
                val editorEffects = scope.c(EditorEffects::class, null, null) as EditorEffects
                val mediaSizeResolver = scope.c(MediaSizeResolver::class, null, null) as MediaSizeResolver
                val mediaResolutionProvider = scope.c(MediaResolutionProvider::class, null, null) as MediaResolutionProvider
                val aspectRatioProvider = scope.c(AspectRatioProvider::class, null, null) as AspectRatioProvider
                val colorProvider = scope.c(ColorProvider::class, null, null) as ColorProvider
                val trackValidator = scope.c(TrackValidator::class, null, null) as TrackValidator
                // The FileValidator is the one named "videoDataValidator"; the FOLDER branch uses
                // the same name.
                val fileValidator = scope.c(FileValidator::class, gu.b_2.b("videoDataValidator"), null) as FileValidator
                // getRepository is called once per invocation, and only its result, not the
                // provider, is passed on.
                val sourceRepository =
                    (scope.c(ArEffectsRepositoryProvider::class, null, null) as ArEffectsRepositoryProvider).getRepository()
                DraftExportSession(
                    context = context,
                    storageProvider = storageProvider,
                    cameraSessionHelper = cameraSessionHelper,
                    editorSession = editorSession,
                    tasks = tasks,
                    editorEffects = editorEffects,
                    mediaSizeResolver = mediaSizeResolver,
                    mediaResolutionProvider = mediaResolutionProvider,
                    displayRatioProvider = aspectRatioProvider,
                    sourceRepository = sourceRepository,
                    trackValidator = trackValidator,
                    fileValidator = fileValidator,
                    colorProvider = colorProvider
                )
            }

            // These lookups repeat the ZIP branch one for one. A dependency added to one branch is
            // not seen by the other unless it is added there too.
            ExportFormat.FOLDER -> {
                val context = b_2.b(scope)
                val storageProvider = scope.c(DraftManager::class, null, null) as DraftManager
                val cameraSessionHelper = scope.c(SlideSource::class, null, null) as SlideSource
                val editorSession = scope.c(EditorSession::class, null, null) as EditorSession
                val editorEffects = scope.c(EditorEffects::class, null, null) as EditorEffects
                val mediaSizeResolver = scope.c(MediaSizeResolver::class, null, null) as MediaSizeResolver
                val mediaResolutionProvider = scope.c(MediaResolutionProvider::class, null, null) as MediaResolutionProvider
                val aspectRatioProvider = scope.c(AspectRatioProvider::class, null, null) as AspectRatioProvider
                val colorProvider = scope.c(ColorProvider::class, null, null) as ColorProvider
                val trackValidator = scope.c(TrackValidator::class, null, null) as TrackValidator
                val fileValidator = scope.c(FileValidator::class, gu.b_2.b("videoDataValidator"), null) as FileValidator
                val sourceRepository =
                    (scope.c(ArEffectsRepositoryProvider::class, null, null) as ArEffectsRepositoryProvider).getRepository()
                DraftExporter(
                    context = context,
                    storageProvider = storageProvider,
                    cameraSessionHelper = cameraSessionHelper,
                    editorSession = editorSession,
                    tasks = tasks,
                    editorEffects = editorEffects,
                    mediaSizeResolver = mediaSizeResolver,
                    mediaResolutionProvider = mediaResolutionProvider,
                    displayRatioProvider = aspectRatioProvider,
                    sourceRepository = sourceRepository,
                    trackValidator = trackValidator,
                    fileValidator = fileValidator,
                    colorProvider = colorProvider
                )
            }
        }
    }

    companion object {
        val INSTANCE = SourceStrategyFactory()
    }
}
