package app.draft2

interface ResourceCache {
    fun clearCache()
}
