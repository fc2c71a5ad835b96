/*
 * Treats only CONNECTED as connected, so UNDEFINED and DISCONNECTED both give false.
 */
package app.draft2

fun ConnectionState.isConnected(): Boolean {
	return this == ConnectionState.CONNECTED
}
