/*
 * Supplies a new GalleryState that takes no dependencies, so the scope and parameters given to
 * invoke go unread.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import gallery.GalleryState

object CropStateFactory : Function2<Scope, ParametersHolder, GalleryState> {
    override fun invoke(scope: Scope, params: ParametersHolder): GalleryState {
        return GalleryState()
    }
}
