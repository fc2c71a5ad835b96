/*
 * Describes a transition: its ID, title, icon and thumbnail resources, the class it builds, and
 * provide to create one.
 */
package com.fenriro.sdk.effects.ve.transitions

import com.fenriro.sdk.core.effects.EffectProvider

interface TransitionEffectProvider<out T> : EffectProvider<T> {
    val id: String
    val titleRes: Int
    val iconRes: Int
    val clazz: Class<out T>
    val thumbRes: Int

    override fun provide(): T
}
