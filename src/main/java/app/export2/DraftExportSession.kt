/*
 * Declares a DraftExportable implementation that is built from an Android Context and the
 * collaborators it uses. These are a draft manager, camera and editor session helpers, a list of
 * session tasks, editor effects, media size, resolution and aspect-ratio sources, an AR effects
 * repository, track and file validators, and a color provider.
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
 * Each constructor argument is kept as a private read-only property, so the dependencies are fixed
 * once the object is built.
 */
class DraftExportSession(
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
