package app.config

/**
 * Puts the program in the state a granted licence leaves: the EditorLicense that SdkConfigParser
 * parses from the test's own JSON. The licence library's stand-in refuses every token, so tests
 * begin behind the check this way.
 */
fun grantTestLicence(json: String = """{"client_id":"test","veSdk":"*"}""") {
    val field = LicenseController::class.java.getDeclaredField("licenseValue")
    field.isAccessible = true
    field.set(LicenseController, SdkConfigParser.parse(json))
}
