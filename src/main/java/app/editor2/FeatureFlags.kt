/*
 * Exposes three license capabilities as static boolean flags, each read from LicenseController's
 * current license on every call.
 */
package app.editor2

import app.config.LicenseController

object FeatureFlags {


    @JvmStatic fun isOptionOneEnabled(): Boolean = LicenseController.license.supportsExportApi
    @JvmStatic fun isOptionTwoEnabled(): Boolean = LicenseController.license.supportsPlaybackApi
    @JvmStatic fun isOptionThreeEnabled(): Boolean = LicenseController.license.supportsVeSdk

}
