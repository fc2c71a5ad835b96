/*
 * Exposes the connection state as a StateFlow, plus calls to connect and disconnect.
 */
package app.draft2

import kotlinx.coroutines.flow.StateFlow

interface ConnectionMonitor {
	val connectionState: StateFlow<ConnectionState>
	fun connect()
	fun disconnect()
}
