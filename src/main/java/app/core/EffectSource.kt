/*
 * Exposes the Scope an effect source belongs to, which implementers must supply.
 */
package app.core

import app.scope.Scope

interface EffectSource {
    val source: Scope
}
