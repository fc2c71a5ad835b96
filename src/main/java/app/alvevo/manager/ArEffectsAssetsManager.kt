package app.alvevo.manager

/**
 * Keys of the bundled effects: their paths in the app's assets.
 */
class ArEffectsAssetsManager {
    fun getLutKey(assetPath: String) = "bnb-resources/luts/$assetPath"

    fun getMaskKey(name: String) = "bnb-resources/effects/$name"
}
