package app.di.modules

internal class StringComparatorDefinition private constructor() : Function2<iu.a_2, fu.a_2, Comparator<String>> {
    /**
     * Plain String.compareTo is case-sensitive and compares UTF-16 code units. So "Z" sorts before
     * "a", and "10" before "9".
     */
    private fun invoke(o1: String, o2: String): Int {
        return o1.compareTo(o2)
    }

    /**
     * Each call returns a new Comparator wrapping the private overload.
     */
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): Comparator<String> {
        return Comparator<String> { o1, o2 -> invoke(o1, o2) }
    }

    companion object {
        private val INSTANCE = StringComparatorDefinition()
        fun getINSTANCE(): StringComparatorDefinition {
            return INSTANCE
        }
    }
}
