package app.draft2

import kotlinx.coroutines.flow.j0_2

/**
 * Exposes the current ConnectionState alongside connect and disconnect.
 */
interface ConnectionMonitor {
	val connectionState: j0_2<ConnectionState>
	fun connect()
	fun disconnect()
}
