package app.di3

import androidx.fragment.app.Fragment
import app.ui.ContentPicker
import app.ui.IntentRouter
import qp.p_2
import app.draft2.TrackData

/**
 * A new IntentRouter typed to TrackData is returned on every call.
 */
internal object FragmentLauncherProvider : p_2<iu.a_2, fu.a_2, ContentPicker<TrackData, Fragment>> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): ContentPicker<TrackData, Fragment> = IntentRouter<TrackData>()
}
