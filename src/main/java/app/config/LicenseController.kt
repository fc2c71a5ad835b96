/*
 * Keeps process-wide license state: initialize builds a manager from the token, parses its JSON
 * into an EditorLicense and reports an init event. The license getter throws until that succeeds,
 * so effect checks and sendEvent depend on it. Validity is asked of the manager on first need and
 * cached in status, which getLicenseState and isValid share.
 */
package app.config

import android.annotation.SuppressLint
import android.util.Log
import app.sdkinfo.buildVideoEditorSdkInfo
import com.fenriro.sdk.x_license_utils.LicenseManager
import com.fenriro.sdk.x_license_utils.LicenseStatus
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
object LicenseController : EventSink {

	/**
	 * Loading the native library happens when the object is first used; a failure is only logged.
	 */
	init {
		try {
			@Suppress("SpellCheckingInspection")
			System.loadLibrary("bnb_license_utils")
		} catch (ex: Throwable) {
			Log.e("FenriroLicenseManager", "Cannot load license library", ex)
		}
	}

	/**
	 * Non-null after a successful initialize, which then returns true at once on repeat calls.
	 */
	@Volatile
	private var manager: LicenseManager? = null
	lateinit var token: String
	val license: EditorLicense
		get() {
			return licenseValue ?: throw IllegalArgumentException(
				"Video Editor License is unknown!\n           " +
						"Please initialize SDK\n            " +
						"\n           " +
						"val videoEditorSDK = FenriroVideoEditor.initilize(token)\n           \n           " +
						"if (videoEditorSDK == null) {\n            // \u274c FAILED: license token is undefined or invalid\n           " +
						"} else {\n                FenriroVideoEditor.getLicenseState { isValid ->\n                \t" +
						"if(isValid) {\n                        // \u2705 License is active, all good\n                    " +
						"} else {\n                     // \u274c License is either revoked or expired\n\t            }\n           }"
			)
		}
	private var licenseValue: EditorLicense? = null
	private var status: LicenseStatus? = null

	@Synchronized
	fun initialize(token: String): Boolean {
		if (manager != null) {
			return true
		}
		Log.d("FenriroLicenseManager", "Init license")

		// Any exception from creating the manager, parsing its JSON or sending the init event is
		// logged and turns into a false result.
		return try {
			manager = com.fenriro.sdk.x_license_utils.b_2.a(token)
			this.token = token
			licenseValue = SdkConfigParser.parse(manager?.json ?: "")
			// Must run after licenseValue is set, because sendEvent reads license, which would
			// throw before that.
			sendInitInfo()
			true
		} catch (ex: Exception) {
			Log.e("FenriroLicenseManager", "Cannot create license. Please check your token or contact Fenriro support", ex)
			false
		}
	}

	private fun sendInitInfo() {
		val map: Map<String, String> = buildVideoEditorSdkInfo()
		val value = JSONObject(map).toString()
		sendEvent("init", value)
	}


	@OptIn(DelicateCoroutinesApi::class)
	@JvmStatic
	@Synchronized
	fun getLicenseState(callback: LicenseCallback) {
		// The callback always runs on the main thread; @Synchronized guards only the launch, not
		// the coroutine body.
		GlobalScope.launch {
			if (status == null) {
				status = manager?.isExpired()
			}

			withContext(Dispatchers.Main) {
				callback.onResult(status == LicenseStatus.VALID)
			}
		}
	}

	@JvmStatic
	fun isEffectEnabled(effectId: Long): Boolean {
		return license.postProcessingEffects.contains(effectId)
	}

	override fun sendEvent(key: String, value: String) {
		if (license.collectAnalytics) {
			Log.d("FenriroLicenseManager", "Send event = $key, value = $value")
			com.fenriro.sdk.x_license_utils.a_2.a(manager, key, value)
		}
	}

	suspend fun isValid(): Boolean {
		// With no manager, status stays null, so this returns false and asks again on the next
		// call.
		if (status == null) {
			status = manager?.isExpired()
		}

		return status == LicenseStatus.VALID
	}

}
