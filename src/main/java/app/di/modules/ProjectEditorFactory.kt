/*
 * Koin definition lambda that exposes StoriesMaker under the PictureSaver type, imported here as
 * StoriesMakerApi. It passes five unqualified scope lookups and then the Android context, in
 * constructor order. The context comes from androidContext(), which throws if Koin was started
 * without one, while each other argument needs a matching definition in the scope.
 */
package app.di.modules

import org.koin.android.ext.koin.androidContext
import app.effects.media.AspectRatioProvider
import app.effects.media.PictureSaver as StoriesMakerApi
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorConfig
import app.json.EditorSession
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import stories.StoriesMaker

object ProjectEditorFactory : Lambda<StoriesMakerApi>(2), Function2<Scope, ParametersHolder, StoriesMakerApi> {
  override fun invoke(parameters: Scope, holder: ParametersHolder): StoriesMakerApi {
		return StoriesMaker(parameters.get(EditorSession::class,null,null),
			parameters.get(EditorConfig::class,null,null),
			parameters.get(MediaSizeResolver::class,null,null),
			parameters.get(MediaResolutionProvider::class,null,null),
			parameters.get(AspectRatioProvider::class,null,null),
			parameters.androidContext())
  }
}
