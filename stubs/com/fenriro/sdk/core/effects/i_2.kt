// Stand-in for the engine SDK's provider of an effect instance, and the names the code gives it.
package com.fenriro.sdk.core.effects

interface i_2<out T> {
    fun provide(): T
}

typealias SlideSource<T> = i_2<T>
typealias EffectProvider<T> = i_2<T>
