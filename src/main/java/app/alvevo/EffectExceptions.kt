/*
 * Errors for effect lookup and loading: unknown name, unavailable effect, no storage, unreachable
 * server.
 */
package app.alvevo

class EffectNotFoundException(name: String) : Exception("Effect $name is not found")

class EffectNotAvailableException : Exception("Effect is not available")

class NoSpaceLeftException : Exception("No space left on the device")

class ServerNotAvailableException : Exception("Effects server is not available")
