/*
 * Supplies a QueryProvider that ignores the query and always returns an empty Success.
 */
@file:JvmName("QueryProviders")

package app.json

import interaction.InterestsResult

fun createProvider(): QueryProvider {
    return QueryProvider { InterestsResult.Success(emptyList()) }
}
