/*
 * A JSON params object with a single string field, written by Moshi under the key pat.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json

internal data class BaseParams(
    @Json(name = "pat") val tallarelPAT: String
)
