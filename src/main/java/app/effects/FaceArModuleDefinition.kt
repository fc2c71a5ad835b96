/*
 * Registers Koin singletons for the effect player holder, the editor utility manager, the effect
 * processor and Face AR availability. The holder and the manager each repeat the same hardware and
 * licence check to choose between a Face AR implementation and a fallback. If only one check were
 * changed, the Face AR player factory could be handed the no-op manager. Each single is built on
 * its first lookup and then reused, so the choice is fixed for the life of the container.
 */
package app.effects

import app.config.LicenseController
import app.effects2.EditorUtilityManager
import app.effects2.EffectPlayerHolder
import app.effects2.FaceArAvailability
import app.effects2.HardwareClassProvider
import app.effects2.HardwareFaceArAvailability
import app.effects2.NoOpRenderer
import app.effects2.AspectRatioMediaSource
import app.effects2.supportsFaceAR
import com.fenriro.sdk.core.effects.EffectProcessor
import org.koin.core.module.Module
import org.koin.core.qualifier.qualifier

// Face AR implementations are used only when both the hardware class and the licence allow it.
internal val FaceArModuleDefinition: Module.() -> Unit = {

    single<EffectPlayerHolder> {
        val hardwareClass = get<HardwareClassProvider>().getHardwareClass()
        val faceArLicenceSupported = get<Boolean>(qualifier("licenseSupportsFaceAR"))
        if (hardwareClass.supportsFaceAR() && faceArLicenceSupported) {
            // Resolving this factory also resolves the editor utility manager single below.
            EffectPlayerFactory(
                mediaSizeResolver = get(),
                mediaResolutionProvider = get(),
                aspectRatioProvider = get(),
                maxFaces = get(qualifier("maxFacesSupported")),
                editorUtilityManager = get()
            )

        } else {
            AspectRatioMediaSource(
                mediaSizeResolver = get(),
                mediaResolutionProvider = get(),
                aspectRatioProvider = get(),
            )
        }
    }
    single<EditorUtilityManager> {
        val hardwareClass = get<HardwareClassProvider>().getHardwareClass()
        val faceArLicenceSupported = get<Boolean>(qualifier("licenseSupportsFaceAR"))
        if (hardwareClass.supportsFaceAR() && faceArLicenceSupported) {
            // The licence token is read once, when this singleton is first created.
            ParamsMapper.createFaceArProcessor(get(), LicenseController.token)
        } else {
            NoOpRenderer()
        }
    }
    single<EffectProcessor> { VisualClipProcessor() }
    single<FaceArAvailability> { HardwareFaceArAvailability(get()) }

}
