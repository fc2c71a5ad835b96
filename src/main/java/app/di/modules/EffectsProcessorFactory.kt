/*
 * Assembles a CameraAREffectHandler, imported as CameraArEffectHandler, from container bindings:
 * the SDK manager, the Android context, the mask path and beauty mask name from ArEffectsConfig,
 * the AR effects repository, the color filter and mask order providers, the IO dispatcher, the
 * effect provider factory and the analytics dispatcher.
 */
package app.di.modules

import android.content.Context
import analytics.ExternalAnalyticsDispatcher
import app.alvevo.repository.ArEffectsRepositoryProvider
import app.camera.ArEffectsConfig
import camera.CameraAREffectHandler as CameraArEffectHandler
import app.draft2.EffectOrderProvider
import app.effects.media.EffectProviderFactory
import camera.capture.SdkManagerProvider
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object EffectsProcessorFactory :
    (Scope, ParametersHolder) -> CameraArEffectHandler {

    /**
     * The repository is read off ArEffectsRepositoryProvider while invoke runs, so each handler
     * receives whatever that property returns at that moment. ioDispatcher is found only under its
     * qualifier, and an unqualified CoroutineDispatcher would not match it.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): CameraArEffectHandler {
        // Read once so the masks path and the beauty mask come from the same config instance.
        val config = scope.get<ArEffectsConfig>(ArEffectsConfig::class, null, null)
        // AppModule registers this as a factory, so each lookup builds a new handler, while the
        // singles it pulls in, such as SdkManagerProvider and both order providers, are shared by
        // all of them.
        return CameraArEffectHandler(
            sdkManagerProvider = scope.get(SdkManagerProvider::class, null, null),
            context = scope.get(Context::class, null, null),
            maskEffectsAssetsPath = config.maskEffectsPath,
            maskBeauty = config.beautyMaskName,
            arEffectsRepository = scope
                .get<ArEffectsRepositoryProvider>(ArEffectsRepositoryProvider::class, null, null)
                .arEffectsRepository,
            colorFilterOrderProvider = scope.get(
                EffectOrderProvider::class,
                named("colorFilterOrderProvider"),
                null
            ),
            maskOrderProvider = scope.get(
                EffectOrderProvider::class,
                named("maskOrderProvider"),
                null
            ),
            ioDispatcher = scope.get(CoroutineDispatcher::class, named("ioDispatcher"), null),
            effectPlayerActionDataManager = scope.get(EffectProviderFactory::class, null, null),
            externalSdkAnalyticsDispatcher = scope.get(ExternalAnalyticsDispatcher::class, null, null),
        )
    }
}
