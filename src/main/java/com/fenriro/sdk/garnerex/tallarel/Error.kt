/*
 * A Moshi model of an error object: a numeric code and its text.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json

internal data class Error(
    @Json(name = "code") val code: Int,
    @Json(name = "text") val text: String
)
