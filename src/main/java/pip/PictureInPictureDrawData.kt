/*
 * Holds what is needed to draw one picture-in-picture texture: its id, whether it is external,
 * vertical flip, the transform matrix and the size. Equality and hashing are written out because
 * generated versions would treat the FloatArray by reference.
 */
package pip

data class PictureInPictureDrawData(
    val textureId: Int,
    val isTextureExternal: Boolean,
    val isFlipVertical: Boolean,
    val textureMatrix: FloatArray,
    val width: Int,
    val height: Int
) {

    // Compares the texture matrix by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PictureInPictureDrawData

        if (textureId != other.textureId) return false
        if (isTextureExternal != other.isTextureExternal) return false
        if (isFlipVertical != other.isFlipVertical) return false
        if (!textureMatrix.contentEquals(other.textureMatrix)) return false
        if (width != other.width) return false
        return height == other.height
    }

    /**
     * Uses the matrix content hash so that instances equal under equals also hash alike.
     */
    override fun hashCode(): Int {
        var result = textureId
        result = 31 * result + isTextureExternal.hashCode()
        result = 31 * result + isFlipVertical.hashCode()
        result = 31 * result + textureMatrix.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
