/*
 * Top-level flags report whether the device is Samsung or Xiaomi by lowercasing Build.MANUFACTURER
 * and Build.BRAND and checking either for the substring.
 */
package camera.capture

import android.os.Build
import java.util.Locale

val isSamsung: Boolean
    get() = matchesManufacturerOrBrand("samsung")
val isXiaomi: Boolean
    get() = matchesManufacturerOrBrand("xiaomi")

private fun matchesManufacturerOrBrand(template: String): Boolean {
    val manufacturer: String? = Build.MANUFACTURER
    val brand: String? = Build.BRAND

    // A null field counts as no match.
    val manufacturerMatch = manufacturer?.lowercase(Locale.ENGLISH)?.contains(template) ?: false
    val brandMatch = brand?.lowercase(Locale.ENGLISH)?.contains(template) ?: false
    return manufacturerMatch || brandMatch
}
