/*
 * Koin definition lambda that builds CaptionsProcessor2 from four scope lookups, an Android
 * Context, AudioExtractor, CaptionsLoader and CaptionGrouper, passed in that order. None is
 * qualified, so each type needs an unqualified definition in the scope or the lookup throws.
 */
package app.di.modules

import android.content.Context
import app.captions3.CaptionGrouper
import app.captions3.CaptionsLoader
import app.captions3.CaptionsProcessor2
import app.video.export.AudioExtractor
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ExportStorageFactory : Lambda<CaptionsProcessor2>(2),Function2<Scope,ParametersHolder,CaptionsProcessor2> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): CaptionsProcessor2 {
		return CaptionsProcessor2(`$this$factory`.get(Context::class,null,null),
      `$this$factory`.get(AudioExtractor::class,null,null),
			`$this$factory`.get(CaptionsLoader::class,null,null),
			`$this$factory`.get(CaptionGrouper::class,null,null))
	}
}
