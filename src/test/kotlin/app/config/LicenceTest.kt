/*
 * Covers licence handling in three parts. Tokens offered to LicenseController or LicenseFacade are
 * refused. SdkConfigParser maps licence JSON to feature flags, effect ids, face count and platform
 * support. grantTestLicence puts a parsed licence in place, so LicenseController answers effect
 * queries from it.
 */
package app.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenceTest {

    @Test
    fun everyTokenIsRefused() {
        assertFalse(LicenseController.initialize("any-token"))
        assertNull(LicenseFacade.create("another-token"))
    }

    @Test
    fun wildcardGrantsPresetEffectsButNotCaptions() {
        // A "*" veSdk value turns on the SDK, picture-in-picture and GarneRex flags and includes
        // effect 101. Captions and auto-cut are still expected off. With no platforms key the
        // platform counts as supported.
        val licence = SdkConfigParser.parse("""{"client_id":"c","stats":true,"veSdk":"*"}""")!!
        assertTrue(licence.supportsVeSdk && licence.supportsPip && licence.supportsGarneRex)
        assertTrue(101L in licence.postProcessingEffects)
        assertFalse(licence.supportsClosedCaptions || licence.supportsAutoCut)
        assertTrue(licence.isPlatformSupported)
    }

    @Test
    fun veSdkObjectSetsFeaturesAndAnalyticsNeedBothFlags() {
        val licence = SdkConfigParser.parse(
            """{"client_id":"c","stats":true,"platforms":["ios"],"max_faces":3,
               "veSdk":{"collectAnalytics":false,"ppEffects":[7,7,8],"supportClosedCaptions":true}}"""
        )!!
        // "stats" is true here, but veSdk's collectAnalytics is false, so analytics stay off.
        assertFalse(licence.collectAnalytics)
        // The repeated 7 in ppEffects collapses, because the effects are compared as a set of
        // Longs.
        assertEquals(setOf(7L, 8L), licence.postProcessingEffects)
        assertTrue(licence.supportsClosedCaptions)
        assertEquals(3, licence.maxFaces)
        // Only ios is listed, so this Android host is not a supported platform.
        assertFalse(licence.isPlatformSupported)
    }

    @Test
    fun veApiOnlyGivesPlaybackAndNoAnalytics_andNothingGivesNoLicence() {
        val licence = SdkConfigParser.parse(
            """{"client_id":"c","stats":true,"veApi":{"playbackApi":{"isEnabled":true}}}"""
        )!!
        assertTrue(licence.supportsPlaybackApi)
        assertFalse(licence.supportsExportApi || licence.supportsVeSdk || licence.collectAnalytics)
        // With neither veSdk nor veApi the parser returns null, meaning no licence at all.
        assertNull(SdkConfigParser.parse("""{"client_id":"c"}"""))
    }

    @Test
    fun grantedLicenceEnablesItsEffects() {
        grantTestLicence("""{"client_id":"c","veSdk":{"ppEffects":[42]}}""")
        assertTrue(LicenseController.isEffectEnabled(42))
        assertFalse(LicenseController.isEffectEnabled(101))
    }
}
