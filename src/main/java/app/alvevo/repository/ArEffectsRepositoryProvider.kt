package app.alvevo.repository

/**
 * Hands out the AR effects repository the camera and editor handlers load effects from.
 */
interface ArEffectsRepositoryProvider {
    val arEffectsRepository: ArEffectsRepository

    fun getRepository(): ArEffectsRepository = arEffectsRepository
}
