/*
 * Exposes main, IO and default coroutine dispatchers through getters that read the current
 * provider on each access, instead of capturing dispatchers up front. The default provider returns
 * the standard kotlinx.coroutines dispatchers, each captured once when the provider is
 * constructed.
 */
package app.effects2

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Предоставляет доступ к диспетчерам выполнения корутин.
 */
object CoroutineDispatchers {

    /**
     * Volatile so that a provider written on one thread is seen by getters running on other
     * threads.
     */
    @Volatile
    private var provider: DispatcherProvider = DefaultDispatcherProvider()

    val main: CoroutineDispatcher
        get() = provider.main
    val io: CoroutineDispatcher
        get() = provider.io
    val default: CoroutineDispatcher
        get() = provider.default

    /**
     * Управляет диспетчерами выполнения корутин.
     */
    interface DispatcherProvider {
        /**
         * See [Dispatchers.Main]
         */
        val main: CoroutineDispatcher

        /**
         * See [Dispatchers.IO]
         */
        val io: CoroutineDispatcher

        /**
         * See [Dispatchers.Default]
         */
        val default: CoroutineDispatcher
    }

    private class DefaultDispatcherProvider : DispatcherProvider {

        private val mainScope: MainCoroutineDispatcher = Dispatchers.Main
        private val defaultScope: CoroutineDispatcher = Dispatchers.Default
        private val ioScope: CoroutineDispatcher = Dispatchers.IO
        private val unconfinedScope: CoroutineDispatcher = Dispatchers.Unconfined
        /**
         * Narrows the type to MainCoroutineDispatcher, which a covariant override of the
         * interface's CoroutineDispatcher property allows.
         */
        override val main: MainCoroutineDispatcher
            get() = mainScope
        override val default: CoroutineDispatcher get() = defaultScope
        override val io: CoroutineDispatcher get() = ioScope
    }

}
