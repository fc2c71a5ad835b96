package app.media

import app.effects2.CacheRegistry

/**
 * Shared by every MediaDurationProvider and filled by getDurationUs.
 */
val durationCache = CacheRegistry.createCache<Scaler, Long>(5000)
