/*
 * Holds a fixed list of four asset method names, shared through the companion object.
 */
package media.asset

class AssetMethodNames {
    companion object {
        val methodNames: Array<String> =
            arrayOf(
                "fetchPathProperties",
                "getAssetPathList",
                "getAssetListPaged",
                "getAssetListRange",
            )
    }
}
