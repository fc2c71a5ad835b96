/*
 * Answers requests for a Fragment-hosted ContentPicker over TrackData with a new IntentRouter.
 * Koin keys definitions by class, so generic arguments alone don't tell this apart from other
 * ContentPicker bindings.
 */
package app.di3

import androidx.fragment.app.Fragment
import app.ui.ContentPicker
import app.ui.IntentRouter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.TrackData

internal object FragmentLauncherProvider : Function2<Scope, ParametersHolder, ContentPicker<TrackData, Fragment>> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ContentPicker<TrackData, Fragment> = IntentRouter()
}
