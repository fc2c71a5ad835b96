/*
 * Tracks whether the device has a working internet connection and publishes it as connectionState.
 * connect registers a callback for internet-capable networks. Each network that becomes available
 * is recorded and probed over HTTP on the IO dispatcher, and only on success is it moved into the
 * verified set, while onLost removes it from both sets. The state is CONNECTED while any verified
 * network remains and DISCONNECTED otherwise, staying UNDEFINED until the first verified or lost
 * network. disconnect unregisters the callback.
 */
package app.media2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import app.draft2.ConnectionMonitor
import app.draft2.ConnectionState

class InternetConnectionManager(private val context: Context) : ConnectionMonitor {

    /**
     * Null when the service is unavailable, in which case connect and disconnect do nothing.
     */
    private val connectivityManager: ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * Networks that passed the internet probe; this set is also the lock object for both sets.
     */
    private val networks = HashSet<Network>()

    /**
     * Networks reported available and not yet lost; guarded by the lock on [networks].
     */
    private val availableNetworks = HashSet<Network>()

    private var callback: ConnectivityManager.NetworkCallback? = null

    private val _connectionState = MutableStateFlow(ConnectionState.UNDEFINED)
    override val connectionState
        get() = _connectionState as StateFlow<ConnectionState>

    /**
     * Callers hold the lock on networks, so the size read and the state update see a consistent
     * set.
     */
    private fun checkValidNetworks() {
        Log.d(TAG, "checkValidNetworks(); connections = ${networks.size}")
        _connectionState.value = if (networks.size > 0) {
            ConnectionState.CONNECTED
        } else {
            ConnectionState.DISCONNECTED
        }
    }

    private fun createNetworkCallback() = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val networkCapabilities = connectivityManager?.getNetworkCapabilities(network)
            // Networks without the internet capability are ignored.
            if (true == networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                synchronized(networks) { availableNetworks.add(network) }
                // The probe runs off the callback thread; the membership check under the lock
                // drops a network that was lost while its probe was running.
                CoroutineScope(Dispatchers.IO).launch {
                    if (InternetChecker.hasInternet()) {
                        synchronized(networks) {
                            if (network in availableNetworks) {
                                networks.add(network)
                                checkValidNetworks()
                            }
                        }
                    }
                }
            }
        }

        override fun onLost(network: Network) {
            synchronized(networks) {
                availableNetworks.remove(network)
                networks.remove(network)
                checkValidNetworks()
            }
        }
    }

    override fun disconnect() {
        Log.d(TAG, "stopListenConnectionChanges()")
        callback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        callback = null
    }

    override fun connect() {
        Log.d(TAG, "startListenConnectionChanges()")
        callback = createNetworkCallback()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        callback?.let { connectivityManager?.registerNetworkCallback(request, it) }
    }

    object InternetChecker {
        /** The address probed for a working connection: a setting, this machine by default. */
        var probeUrl = "http://localhost/"

        /**
         * Each phase and the whole call are capped at 1.5 seconds, so a failed probe returns
         * quickly.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .writeTimeout(1500, TimeUnit.MILLISECONDS)
            .callTimeout(1500, TimeUnit.MILLISECONDS)
            .build()

        /**
         * Returns true only for a successful HTTP response; a failure status becomes an
         * IOException and, like network errors, yields false.
         */
        fun hasInternet(): Boolean {
            try {
                val request = Request.Builder()
                    .url(probeUrl)
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                }
                return true
            } catch (e: IOException) {
                Log.e(TAG, "No internet connection", e)
            }
            return false
        }
    }

    companion object {
        private const val TAG = "ConnectionManager"
    }
}
