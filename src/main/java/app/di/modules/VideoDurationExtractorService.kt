/*
 * Koin definition lambda that binds SlideSource to CameraSessionHelper, built from ten positional
 * arguments. Eight come from plain class lookups, the Android context from androidContext(), and
 * the MediaDurationProvider from the videoDurationExtractor qualifier, so that qualified
 * definition must be registered for resolution to succeed.
 */
package app.di.modules

import org.koin.android.ext.koin.androidContext
import app.camera.CameraSessionHelper
import app.camera.SlideSource
import app.draft2.DraftManager
import app.draft2.EffectsStore
import app.draft2.SessionHolder
import app.effects.media.AspectRatioProvider
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorSession
import app.media.MediaDurationProvider
import app.media.MediaFileNamer
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object VideoDurationExtractorService : Lambda<SlideSource>(2),Function2<Scope,ParametersHolder,SlideSource> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): SlideSource {
		// SessionHolder and EffectsStore are resolved separately here, while SessionHolder's own
		// factory also pulls an EffectsStore, so whether both receive one instance depends on how
		// EffectsStore is registered.
		return CameraSessionHelper(
      `$this$factory`.get(DraftManager::class,null,null),
      `$this$factory`.get(MediaFileNamer::class,null,null),
      `$this$factory`.get(EditorSession::class,null,null),
      `$this$factory`.get(SessionHolder::class,null,null),
      `$this$factory`.get(MediaSizeResolver::class,null,null),
      `$this$factory`.get(MediaResolutionProvider::class,null,null),
			`$this$factory`.get(EffectsStore::class,null,null),
			`$this$factory`.androidContext(),
			`$this$factory`.get(MediaDurationProvider::class,named("videoDurationExtractor"),null),
			`$this$factory`.get(AspectRatioProvider::class,null,null))
	}
}
