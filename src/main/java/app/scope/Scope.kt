package app.scope

/**
 * The scope an effect belongs to, as given by [app.core.EffectSource].
 */
interface Scope
