/*
 * Declares a DraftExportable implementation whose constructor takes the same collaborators as
 * DraftExportSession: a Context, a draft manager, session helpers, session tasks, editor effects,
 * media size, resolution and aspect-ratio sources, AR effects, track and file validators, and a
 * color provider.
 */
package app.export2

import android.content.Context
import app.alvevo.repository.ArEffectsRepository
import app.camera.SlideSource
import app.editor3.EditorEffects
import app.editor4.ColorProvider
import app.effects.media.AspectRatioProvider
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorSession
import app.session.SessionTask
import session.DraftExportable
import app.draft2.DraftManager
import app.draft2.FileValidator
import app.draft2.TrackValidator

/**
 * Each dependency is stored as a private read-only property and is never reassigned after
 * construction.
 */
class DraftExporter(
    private val context: Context,
    private val draftManager: DraftManager,
    private val cameraSessionHelper: SlideSource,
    private val editorSessionHelper: EditorSession,
    private val sessionProviders: List<SessionTask<*>>,
    private val editorEffects: EditorEffects,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val arEffectsRepository: ArEffectsRepository,
    private val trackValidator: TrackValidator,
    private val videoValidator: FileValidator,
    private val colorProvider: ColorProvider,
) : DraftExportable
