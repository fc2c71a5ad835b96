/*
 * Serves one HTTP reply from a local socket and points InternetChecker's probeUrl at it, so
 * hasInternet reads true while the socket listens and false once it is closed.
 */
package app.media2

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The connectivity probe asks the address its setting names: a working answer there reads as connected. */
@RunWith(RobolectricTestRunner::class)
class InternetCheckerTest {

    @Test
    fun probeReadsConnectedOnlyWhileItsAddressAnswers() {
        // Port 0 lets the system choose any free port, and localPort then gives the one chosen.
        val server = ServerSocket(0)
        thread {
            // The thread serves a single connection with an empty 200 reply and then closes it, so
            // the probe gets exactly one answer.
            server.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()) }
        }
        InternetConnectionManager.InternetChecker.probeUrl = "http://localhost:${server.localPort}/"
        assertTrue(InternetConnectionManager.InternetChecker.hasInternet())
        server.close()
        assertFalse(InternetConnectionManager.InternetChecker.hasInternet())
    }
}
