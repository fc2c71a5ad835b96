/*
 * Combines the shared ArEffectsConfig with a CameraArEffectHandler into an ArCameraConfig, which
 * serves as the CameraEffectsRepository.
 */
package app.di.modules

import app.camera.ArCameraConfig
import app.camera.ArEffectsConfig
import camera.CameraAREffectHandler as CameraArEffectHandler
import app.draft2.CameraEffectsRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CompositeRepositoryFactory :
    (Scope, ParametersHolder) -> CameraEffectsRepository {

    /**
     * This runs only once, because AppModule binds the result as a single; the handler fetched
     * here stays the repository's handler for good.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): CameraEffectsRepository = ArCameraConfig(
        cameraConfig = scope.get(ArEffectsConfig::class, null, null),
        arEffectHandler = scope.get(CameraArEffectHandler::class, null, null),
    )
}
