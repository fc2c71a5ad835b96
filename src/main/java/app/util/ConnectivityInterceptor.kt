/*
 * Lets an OkHttp request proceed only when the device reports a connected network; otherwise it
 * calls exceptionProvider, which returns Nothing and so must throw. On API 23 and above, only
 * Wi-Fi, cellular, Ethernet or Bluetooth transport counts as connected.
 */
package app.util

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import network.ExceptionProvider
import okhttp3.Interceptor
import okhttp3.Response

class ConnectivityInterceptor(
	private val connectivityManager: ConnectivityManager,
	private val exceptionProvider: ExceptionProvider,
) : Interceptor {

	override fun intercept(chain: Interceptor.Chain): Response {
		val isConnected: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// A missing active network or missing capabilities throws at once, instead of yielding
			// false.
			val network = connectivityManager.activeNetwork ?: exceptionProvider()
			val capabilities = connectivityManager.getNetworkCapabilities(network) ?: exceptionProvider()
			capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
		} else {
			@Suppress("DEPRECATION")
			connectivityManager.activeNetworkInfo?.isConnected ?: false
		}

		if (isConnected) {
			return chain.proceed(chain.request())
		}
		exceptionProvider()
	}
}
