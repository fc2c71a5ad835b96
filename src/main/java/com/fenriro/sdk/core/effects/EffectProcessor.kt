package com.fenriro.sdk.core.effects

/**
 * Effect processor processes video using passed [params] and returns paths to
 * the resulting files.
 */
interface EffectProcessor {

    /**
     * Processes passed [params] with effects. Returns list of resulted files.
     * If [shouldContinueProcessing] outputs `false`, processing should be stopped.
     */
    @Throws(InterruptedException::class)
    suspend fun process(
            params: EffectParams,
            shouldContinueProcessing: () -> Boolean
    ): List<String>
}
