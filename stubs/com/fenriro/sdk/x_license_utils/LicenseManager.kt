// Stand-in for the licence library's LicenseManager (native bnb_license_utils). No instance can be made: b_2.a refuses every token.
package com.fenriro.sdk.x_license_utils

class LicenseManager private constructor(val json: String) {
    suspend fun isExpired(): LicenseStatus = LicenseStatus.INVALID
}
