package app.alvevo.repository

/**
 * The AR effects catalogue of the app: the calls go to the catalogue source, which runs its own
 * loading on the IO dispatcher.
 */
class ArEffectsRepositoryImpl(source: ArEffectsRepository) : ArEffectsRepository by source
