/*
 * Receives the current query text whenever it changes.
 */
package interaction

interface QueryListener {
    fun onQueryChanged(query: String)
}
