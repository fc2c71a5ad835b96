/*
 * Registers three Koin singletons under named qualifiers, each read from LicenseController.license
 * when first resolved and then kept for later lookups.
 */
package di

import app.config.LicenseController
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

class EffectsModuleHolder {
    val module: Module = module {
        single(named("arEffectsCloudUrl")) {
            // A missing URL is stored as an empty string.
            LicenseController.license.alveVoUrl ?: ""
        }; single(qualifier = named("licenseSupportsFaceAR")) {
            LicenseController.license.supportsFaceAR
        }; single(qualifier = named("maxFacesSupported")) {
            LicenseController.license.maxFaces
        }
    }
}
