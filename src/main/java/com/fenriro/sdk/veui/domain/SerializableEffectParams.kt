package com.fenriro.sdk.veui.domain

/**
 * An effect as written to and read from the session files.
 */
interface SerializableEffectParams
