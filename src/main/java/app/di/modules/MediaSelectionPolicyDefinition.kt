/*
 * Registers a MediaAccessChecker whose checkMediaAccess returns true for any activity and any list
 * of URIs, including an empty list, so the check rejects no selection.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import android.app.Activity
import android.net.Uri
import app.effects.media.MediaAccessChecker

 object MediaSelectionPolicyDefinition : Function2<Scope, ParametersHolder, MediaAccessChecker> {

    class MediaSelectionPolicy: MediaAccessChecker {

        override fun checkMediaAccess(activity: Activity, mediaList: List<Uri>) = true
    }

    override fun invoke(scope: Scope, params: ParametersHolder): MediaAccessChecker {
        return MediaSelectionPolicy()
    }

}
