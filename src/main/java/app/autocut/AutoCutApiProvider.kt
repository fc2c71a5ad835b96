package app.autocut

import et.a_2
import ou.u_2
import rs.w_2
import rs.z_2
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.LazyThreadSafetyMode.NONE

/**
 * Provide autocut service API.
 *
 * @param networkAvailabilityInterceptor interceptor added to the http client.
 * @param isLoggingEnabled enable HttpLoggingInterceptor. Create default interceptor.
 */
class AutoCutApiProvider(
    private val networkAvailabilityInterceptor: w_2,
    private val isLoggingEnabled: Boolean = false,
    private val connectTimeout: Long = 60,
    private val readTimeout: Long = 60,
    private val writeTimeout: Long = 60
) {

    /**
     * Built once on first access, so constructor settings are read only at that point.
     */
    private val autoCutApi: AutoCutService by lazy {
        retrofitOf().b(AutoCutService::class.java)
    }

    /**
     * NONE skips locking; this is read only from retrofitOf, which runs inside the synchronized
     * autoCutApi initializer.
     */
    private val loggingInterceptor: a_2 by lazy(NONE) {
        a_2().apply {
            c(a_2.a_3.BODY)
        }
    }

    /**
     * Provide Autocut service implementation.
     */
    fun provideAutoCutApi(): AutoCutService {
        return autoCutApi
    }

    private fun retrofitOf(): u_2 {
        // All three timeouts are in seconds and default to 60 each.
        val httpClient = z_2()
            .I()
            .a(networkAvailabilityInterceptor)
            .d(connectTimeout, SECONDS)
            .I(readTimeout, SECONDS)
            .J(writeTimeout, SECONDS)
        // Logging is added after the network availability interceptor, so it runs second.
        if (isLoggingEnabled) {
            httpClient.a(loggingInterceptor)
        }
        return u_2
            .b_2()
            .f(httpClient.b())
            .b(AUTOCUT_BASE_URL)
            .a(pu.a_2.f())
            .d()
    }

    companion object {
        // Placeholder base address; requests pass their full url.
        private const val AUTOCUT_BASE_URL = "http://localhost/"
    }
}
