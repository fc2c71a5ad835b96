package app.config

import app.di2.ArEffectsStarter
import com.fenriro.sdk.x_license_utils.LicenseStatus
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Puts the program in the state a granted licence leaves: the EditorLicense that SdkConfigParser
 * parses from the test's own JSON, and the VALID licence status. The licence library's stand-in refuses every token, so tests
 * begin behind the check this way.
 */
fun grantTestLicence(json: String = """{"client_id":"test","veSdk":"*"}""") {
    val field = LicenseController::class.java.getDeclaredField("licenseValue")
    field.isAccessible = true
    field.set(LicenseController, SdkConfigParser.parse(json))
    val status = LicenseController::class.java.getDeclaredField("status")
    status.isAccessible = true
    status.set(LicenseController, LicenseStatus.VALID)
}

/**
 * The host's start behind the test licence: the app's native library folder holding the ffmpeg
 * executable, then ArEffectsStarter's Koin, as the program builds it.
 */
fun startBehindTestLicence(): Koin {
    grantTestLicence()
    packNativeLibraries()
    ArEffectsStarter().start(RuntimeEnvironment.getApplication())
    return GlobalContext.get()
}

/**
 * What an app's packaging does: its nativeLibraryDir is the folder of the ffmpeg executable
 * (stubs/native/libffmpegbnbexec.so). native-ve-sdk itself loads from java.library.path (target/native).
 */
fun packNativeLibraries() {
    RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
}
