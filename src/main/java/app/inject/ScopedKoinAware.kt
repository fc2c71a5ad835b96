package app.inject

/**
 * A [KoinAware] that also provides its own scope.
 */
interface ScopedKoinAware : KoinAware {
    /**
     * The scope associated with this object
     */
    val scope: iu.a_2
}
