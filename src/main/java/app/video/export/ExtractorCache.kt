package app.video.export

import app.effects2.CacheRegistry

/**
 * Cache of sync times for local files.
 */
internal val extractorCache = CacheRegistry.createCache<CacheKey, Long>(MAX_EXTRACTORS_COUNT)

/**
 * Maximum entry count passed to CacheRegistry.createCache.
 */
private const val MAX_EXTRACTORS_COUNT = 20000
