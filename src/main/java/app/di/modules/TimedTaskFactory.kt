package app.di.modules

import android.content.Context
import analytics.ExternalAnalyticsDispatcher
import app.alvevo.repository.ArEffectsRepositoryProvider
import app.camera.ArEffectsConfig
import app.draft2.EffectOrderProvider
import app.editor3.IndexPicker
import app.json.EditorArEffectHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object TimedTaskFactory : (Scope, ParametersHolder) -> EditorArEffectHandler {

    /**
     * Each lookup builds a new editor handler but reuses the named order providers and the
     * analytics dispatcher, which are singles.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EditorArEffectHandler {
        // Only the beauty mask's name is used here (the beauty toggle's own mask stays off the
        // editor's list); color filters reach the handler through the named provider instead.
        val arEffectsConfig = scope.get<ArEffectsConfig>(ArEffectsConfig::class, null, null)
        return EditorArEffectHandler(
            context = scope.get(Context::class, null, null),
            colorEffectTypeId = IN_SECONDS,
            maskBeauty = arEffectsConfig.beautyMaskName,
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
            colorGenerator = scope.get(IndexPicker::class, null, null),
            externalSdkAnalyticsDispatcher = scope.get(ExternalAnalyticsDispatcher::class, null, null),
        )
    }

    /**
     * Same value for every editor handler, passed as colorEffectTypeId.
     */
    private const val IN_SECONDS = 1_000
}
