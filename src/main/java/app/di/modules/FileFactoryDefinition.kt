package app.di.modules

import gallery.MediaMetadataReader
import rt.b_2
import app.draft2.DurationFormatter2

object FileFactoryDefinition : qp.p_2<iu.a_2, fu.a_2, DurationFormatter2> {
    override fun invoke(
        scope: iu.a_2,
        params: fu.a_2
    ): DurationFormatter2 {
        // A new MediaMetadataReader serves as the DurationFormatter2 for every request.
        return MediaMetadataReader(b_2.b(scope))
    }

}
