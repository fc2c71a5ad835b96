// Stand-in for the AR engine's render consistency mode.
package com.fenriro.sdk.effect_player

enum class ConsistencyMode { SYNCHRONOUS, ASYNCHRONOUS_CONSISTENT, ASYNCHRONOUS_INCONSISTENT, SYNCHRONOUS_WHEN_EFFECT_LOADED }
