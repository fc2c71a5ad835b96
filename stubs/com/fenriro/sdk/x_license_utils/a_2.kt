// Stand-in for the licence library's event sender; there is no licence server, so nothing is sent.
package com.fenriro.sdk.x_license_utils

object a_2 {
    @JvmStatic
    fun a(manager: LicenseManager?, key: String, value: String) {}
}
