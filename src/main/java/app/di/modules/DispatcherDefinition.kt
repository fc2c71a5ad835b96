package app.di.modules

import app.camera.CheckableThumbsHolder
import gu.b_2
import kotlinx.coroutines.l0_2
import app.media3.MediaRepository

object DispatcherDefinition : qp.p_2<iu.a_2, fu.a_2, CheckableThumbsHolder> {

    override fun invoke(scope: iu.a_2, params: fu.a_2): CheckableThumbsHolder {
        // Only the dispatcher carries a name string, "ioDispatcher"; MediaRepository is requested
        // by type alone.
        return CheckableThumbsHolder(
            mediaRepository = scope.c(MediaRepository::class),
            ioDispatcher = scope.c(l0_2::class, b_2.b("ioDispatcher")),
        )
    }
}
