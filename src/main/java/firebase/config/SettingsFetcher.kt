/*
 * Declares a suspending settings fetch that reports JSON on success or a message on failure.
 */
package firebase.config

import org.json.JSONObject

interface SettingsFetcher {

    suspend fun fetchSettings(
        headerOptions: Map<String, String?>,
        onSuccess: suspend (settings: JSONObject) -> Unit,
        onFailure: suspend (ex: String?) -> Unit
    )
}
