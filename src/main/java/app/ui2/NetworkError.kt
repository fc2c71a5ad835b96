/*
 * Treats timeouts, TLS errors, unresolved hosts and refused connections, including their
 * subclasses, as retryable.
 */
package app.ui2

import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import java.net.SocketTimeoutException

fun Exception.isRetryableNetworkError(): Boolean =
    this is SocketTimeoutException ||
        this is SSLException ||
        this is UnknownHostException ||
        this is ConnectException
