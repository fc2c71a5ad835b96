package app.di.modules

import gallery.MediaMetadataReader
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.DurationFormatter2

object FileFactoryDefinition : Function2<Scope, ParametersHolder, DurationFormatter2> {
    override fun invoke(
        scope: Scope,
        params: ParametersHolder
    ): DurationFormatter2 {
        // A new MediaMetadataReader serves as the DurationFormatter2 for every request.
        return MediaMetadataReader(scope.androidContext())
    }

}
