package app.inject

/**
 * Gives access to the dependency container.
 */
interface KoinAware {

    /**
     * The container taken from the default global context.
     */
    val koin: xt.a_2
        get() = nu.b_2.a.a().get()
}
