/*
 * Starts the Koin container for the application. The start method hands startKoin a configuration
 * block that binds the Android context, allows definition overrides and registers eleven modules
 * in a fixed order. The container is global, so every later injection in the process resolves
 * against these modules.
 */
package app.di2

import android.app.Application
import app.garnerex.di.GarneRexDi
import app.camera.di.CameraModuleHolder
import app.core.di.CoreModuleHolder
import app.delivery.di.DeliveryAppModule
import app.di.EditorKoinHolder
import app.effects.FaceArModule
import app.di.modules.AppModule
import app.misc.di.MiscModuleHolder
import app.playback.di.AudioPlayerDi
import di.EffectsModuleHolder
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin

/**
 * Starts the dependency injection container with the application's modules.
 */
class ArEffectsStarter {
    fun start(application: Application) {
        // startKoin installs a process-wide context and throws if one is already running, so start
        // must be called only once per process.
        startKoin(KoinStartBlock(application))
    }

    private class KoinStartBlock(
        private val application: Application,
    ) : Function1<KoinApplication, Unit> {
        override fun invoke(koinConfig: KoinApplication) {
            koinConfig.androidContext(application)
            // With overriding allowed, a module that redeclares an already bound type and
            // qualifier replaces the earlier binding instead of failing at startup, so the list
            // order below decides which definition wins.
            koinConfig.allowOverride(true)
            koinConfig.modules(
                CoreModuleHolder().module,
                CameraModuleHolder().module,
                AudioPlayerDi().module,
                GarneRexDi().module,
                MiscModuleHolder().module,
                EffectsModuleHolder().module,
                AppModule().appModule,
                DeliveryAppModule().module,
                FaceArModule().module,
                EditorKoinHolder().module,
                Effect2().module,
            )
        }
    }
}
