/*
 * Parcelable settings that carry an aspect ratio, so they can pass through bundles.
 */
package com.fenriro.sdk.ve.data.aspect

import android.os.Parcelable
import com.fenriro.sdk.core.AspectRatio

interface AspectSettings : Parcelable {
    val aspectRatio: AspectRatio
}
