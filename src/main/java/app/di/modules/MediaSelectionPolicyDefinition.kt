package app.di.modules

import android.app.Activity
import android.net.Uri
import app.effects.media.MediaAccessChecker

 object MediaSelectionPolicyDefinition : qp.p_2<iu.a_2, fu.a_2, MediaAccessChecker> {

    class MediaSelectionPolicy: MediaAccessChecker {

        /**
         * Returns true for any activity and any list, an empty list included, without inspecting
         * either.
         */
        override fun checkMediaAccess(activity: Activity, mediaList: List<Uri>) = true
    }

    override fun invoke(scope: iu.a_2, params: fu.a_2): MediaAccessChecker {
        return MediaSelectionPolicy()
    }

}
