/*
 * Single-method source of a list of strings, supplied on demand.
 */
package app.draft2

interface StringListProvider {

    fun provide(): List<String>
}
