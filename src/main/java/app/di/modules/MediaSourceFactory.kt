package app.di.modules

import app.camera.CameraCounter
import app.camera.CameraSourceFactory
import app.camera.ThumbsStore

object MediaSourceFactory: qp.p_2<iu.a_2, fu.a_2, ThumbsStore> {

    override fun invoke(
        scope: iu.a_2,
        params: fu.a_2
    ): ThumbsStore {
        // ThumbsStore depends on the CameraCounter binding; changing that binding changes this
        // store.
        val index = scope.c<CameraCounter>(CameraCounter::class)
        return CameraSourceFactory.create(index)
    }
}
