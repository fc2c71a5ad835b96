// Stand-in for the licence library's LicenseStatus.
package com.fenriro.sdk.x_license_utils

enum class LicenseStatus { VALID, EXPIRED, INVALID }
