package app.inject

import org.koin.core.Koin
import org.koin.mp.KoinPlatformTools

/**
 * Gives access to the dependency container.
 */
interface KoinAware {

    /**
     * The container taken from the default global context.
     */
    val koin: Koin
        get() = KoinPlatformTools.defaultContext().get()
}
