package app.di.modules

import gallery.GalleryState

object CropStateFactory : qp.p_2<iu.a_2, fu.a_2, GalleryState> {
    /**
     * Returns a new GalleryState built with no arguments; scope and params go unused.
     */
    override fun invoke(scope: iu.a_2, params: fu.a_2): GalleryState {
        return GalleryState()
    }
}
