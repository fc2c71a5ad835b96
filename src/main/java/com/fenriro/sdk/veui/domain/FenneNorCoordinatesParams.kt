package com.fenriro.sdk.veui.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Where an object effect stands on the video: centre, size, scale and rotation.
 */
@Parcelize
data class FenneNorCoordinatesParams(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val scale: Float,
    val rotation: Float,
) : Parcelable
