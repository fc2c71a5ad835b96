/*
 * Checks that AutoCutParser turns a theme's JSON intervals into timed effects, handing it the same
 * effect lists AutoCutThemesRepository gives the engine plus a DurationHelper. Each test grants
 * the licence before parsing, so the registry lists are read under it.
 */
package app.autocut

import app.config.grantTestLicence
import app.editor2.DurationHelper
import com.fenriro.sdk.effects.ve.transitions.scrollleft.ScrollLeftTransitionDrawable
import com.fenriro.sdk.effects.ve.visual.lumiere.LumiereDrawable
import effects.EffectRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoCutParserTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /** With the effects AutoCutThemesRepository hands the engine: the enabled ones and the scroll transitions. */
    private fun parse(json: String) = AutoCutParser().parseTrack(
        JSONObject(json),
        EffectRegistry.getEnabledEffects(context),
        EffectRegistry.getScrollTransitionEffects(context),
        DurationHelper(),
    )

    @Test
    fun themeIntervalsBecomeTimedEffects() {
        grantTestLicence("""{"client_id":"c","veSdk":{"ppEffects":[110]}}""")
        val theme = parse(
            """{"track":"t1","intervals":[
               {"from":0.5,"to":1.2345,"effects":[{"name":"lumiere","type":"visual"}]},
               {"from":2,"to":2.5,"effects":[{"name":"scroll_left","type":"transition"}]}]}"""
        )
        assertEquals("t1", theme.trackId)
        // Seconds become milliseconds with the fraction dropped: 0.5 gives 500, 1.2345 gives 1234
        // (1234.5 is not rounded up), and 2 and 2.5 give 2000 and 2500.
        assertEquals(listOf(500 to 1234, 2000 to 2500), theme.effects.map { it.startTotal to it.endTotal })
        assertTrue(theme.effects[0].drawable is LumiereDrawable)
        assertTrue(theme.effects[1].drawable is ScrollLeftTransitionDrawable)
    }

    /**
     * "sound" is neither "visual" nor "transition", so the whole track's parse throws; any
     * Exception subtype satisfies the test.
     */
    @Test(expected = Exception::class)
    fun unknownEffectTypeFailsTheTrack() {
        grantTestLicence("""{"client_id":"c","veSdk":{"ppEffects":[110]}}""")
        parse("""{"track":"t","intervals":[{"from":0,"to":1,"effects":[{"name":"lumiere","type":"sound"}]}]}""")
    }
}
