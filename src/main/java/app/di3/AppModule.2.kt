package app.di3

import eu.a_2
import ku.b_2

/**
 * The module is computed once per AppModule instance, when it is constructed.
 */
internal class AppModule {
    // Builds the module from its declarations; createdAtStart keeps its default.
    val module: a_2 = b_2.b(false, Definitions.module, 1, null)
}
