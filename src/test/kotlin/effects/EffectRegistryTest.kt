/*
 * Checks which effects the registry offers under a test licence. The visual, speed and equalizer
 * lists follow the licence's ids, and a lookup by ids keeps only the licensed ones. Transitions
 * stay offered even under an empty licence.
 */
package effects

import app.config.grantTestLicence
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EffectRegistryTest {

    /**
     * Read again on each use, so every test gets the application of its own Robolectric run.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun offeredEffectsFollowTheLicence() {
        // The licence is granted before any registry call, because every list below is read from
        // it.
        grantTestLicence("""{"client_id":"c","veSdk":{"ppEffects":[110,101,202,201,305,999]}}""")
        // visual effects keep the table's order, speed effects sort by name descending
        assertEquals(listOf("acid_whip", "lumiere"), EffectRegistry.getEnabledEffects(context).map { it.id })
        assertEquals(listOf("slow_motion", "rapid"), EffectRegistry.getSpeedEffects(context).map { it.id })
        // The licence's ids yield exactly one equalizer effect.
        assertEquals(1, EffectRegistry.getEqualizerEffects(context).size)
        assertEquals(listOf("lumiere"), EffectRegistry.getEffects(context, listOf("lumiere", "rave")).map { it.id })
        // Each tile reads its effect's own name.
        assertEquals(listOf("Acid whip", "Lumiere", "Slow motion", "Robot"), (EffectRegistry.getEnabledEffects(context) +
            EffectRegistry.getSpeedEffects(context).take(1) + EffectRegistry.getEqualizerEffects(context)).map { context.getString(it.nameRes) })
    }

    @Test
    fun transitionsAreNotLicensed() {
        grantTestLicence("""{"client_id":"c","veSdk":{"ppEffects":[]}}""")
        assertEquals(0, EffectRegistry.getEnabledEffects(context).size)
        // With nothing licensed, the transitions list is still non-empty and its first entry reads
        // "Whip up".
        assertEquals("Whip up", context.getString(EffectRegistry.getTransitionEffects(context).first().titleRes))
    }
}
