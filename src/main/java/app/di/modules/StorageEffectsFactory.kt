/*
 * Builds a DraftEffectProvider as the EffectProviderFactory single, using the container's Context,
 * an ImageConverter and the storage effects directory path.
 */
package app.di.modules

import android.content.Context
import app.draft.DraftEffectProvider
import app.effects.media.EffectProviderFactory
import app.effects.media.ImageConverter
import app.alvevo.manager.ArEffectsResourceManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StorageEffectsFactory :
    (Scope, ParametersHolder) -> EffectProviderFactory {

    /**
     * ArEffectsResourceManager is fetched by its concrete type, which gives the same single that
     * AppModule also binds as ArEffectsConfig; the directory path is read once, when this single
     * is created.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EffectProviderFactory = DraftEffectProvider(
        context = scope.get(Context::class, null, null),
        storageEffectsPath = scope
            .get<ArEffectsResourceManager>(ArEffectsResourceManager::class, null, null)
            .storageEffectsDir.path,
        imageConverter = scope.get(ImageConverter::class, null, null),
    )
}
