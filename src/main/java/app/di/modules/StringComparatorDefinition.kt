/*
 * Koin definition that returns a Comparator<String> delegating to a private two-string invoke that
 * uses String.compareTo, which is lexicographic by UTF-16 char values, so "B" sorts before "a" and
 * "" before any other string.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class StringComparatorDefinition private constructor() : Function2<Scope, ParametersHolder, Comparator<String>> {
    private fun invoke(o1: String, o2: String): Int {
        return o1.compareTo(o2)
    }

    override operator fun invoke(scope: Scope, parameters: ParametersHolder): Comparator<String> {
        return Comparator<String> { o1, o2 -> invoke(o1, o2) }
    }

    companion object {
        private val INSTANCE = StringComparatorDefinition()
        fun getINSTANCE(): StringComparatorDefinition {
            return INSTANCE
        }
    }
}
