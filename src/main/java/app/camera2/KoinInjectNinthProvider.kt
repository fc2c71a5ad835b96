/*
 * Resolves TimerView, imported under the alias RecordingMode, from the Koin scope of the given
 * component callbacks each time the provider is invoked.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import org.koin.core.annotation.KoinInternalApi
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import android.content.ComponentCallbacks
import app.camera.TimerView as RecordingMode

class KoinInjectNinthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> RecordingMode {
    /**
     * The lookup uses the TimerView class itself, so any definition registered for that type and
     * qualifier answers it.
     */
    override fun invoke(): RecordingMode =
        callbacks.getKoinScope().get(RecordingMode::class, qualifier, parameters)
}
