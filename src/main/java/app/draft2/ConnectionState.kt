/*
 * Three connection states, with UNDEFINED kept apart from both connected and disconnected.
 */
package app.draft2

enum class ConnectionState {
	UNDEFINED,
	CONNECTED,
	DISCONNECTED,
}
