// Stand-in for the licence library's manager factory. It refuses every token.
package com.fenriro.sdk.x_license_utils

object b_2 {
    @JvmStatic
    fun a(token: String): LicenseManager = throw IllegalArgumentException("License token refused")
}
