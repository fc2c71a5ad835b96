/*
 * JSON request body holding a list of track ids, with a Moshi-generated adapter.
 */
package com.fenriro.sdk.ve.data.autocut

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SelectedTracksRequestBody(val ids: List<String>)
