/*
 * Declares the JSON shapes for a GetServiceAccess call. The request envelope defaults its method
 * and wraps custom_id, license and token params. The response holds an optional data object with
 * code, text and pat, or an optional error.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

internal object GetPATRequest {

    @JsonClass(generateAdapter = true)
    internal data class GetPatRequestParams(
        @Json(name = "method") val method: String = "GetServiceAccess",
        @Json(name = "params") val params: RequestPATParams
    )

    @JsonClass(generateAdapter = true)
    internal class RequestPATParams(
        @Json(name = "custom_id") val customId: String,
        @Json(name = "license") val license: String,
        @Json(name = "token") val token: String
    )

    /**
     * Both fields are nullable and absence of either is accepted on read, so callers must check
     * which one is set.
     */
    @JsonClass(generateAdapter = true)
    internal data class GetPatResponse(
        @Json(name = "data") val data: Data?,
        @Json(name = "error") val error: Error?
    )

    @JsonClass(generateAdapter = true)
    internal data class Data(
        @Json(name = "code") val code: String,
        @Json(name = "text") val text: String,
        @Json(name = "pat") val pat: String
    )
}
