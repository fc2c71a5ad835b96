/*
 * Contract that maps a query string to an InterestsResult.
 */
package app.json

import interaction.InterestsResult

fun interface QueryProvider {
    fun provide(query: String): InterestsResult
}
