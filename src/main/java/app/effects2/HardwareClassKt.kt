/*
 * Returns false only for the no-mask tiers, C0 and C1.
 */
package app.effects2

fun HardwareClass.supportsFaceAR(): Boolean = effectsClass != EffectsClass.EFFECTS_L0_NO_MASK
