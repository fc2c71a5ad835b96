package utils

import android.graphics.Matrix
import android.graphics.Shader

object ShaderUtils {

    /**
     * Sets the shader's rotation, replacing any earlier one, and returns the same shader.
     */
    fun rotate(shader: Shader, degrees: Float): Shader = shader.apply {
        setLocalMatrix(Matrix().apply { setRotate(degrees) })
    }
}
