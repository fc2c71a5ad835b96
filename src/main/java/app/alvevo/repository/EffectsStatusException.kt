package app.alvevo.repository

/**
 * [Exception] whose message is the given status code
 */
class EffectsStatusException(statusCode: Int) : Exception(statusCode.toString())
