/*
 * A unit of work run by calling execute, with no result.
 */
package app.definition

interface Definition {
    fun execute()
}
