// Stand-in for the face recognizer's initializer (native). It checks only that the model folders exist.
package com.fenriro.sdk.recognizer

import java.io.File

object b_2 {
    @JvmStatic
    fun m(resourcePaths: List<String>, token: String) {
        resourcePaths.forEach { require(File(it).isDirectory) { "No recognizer resources at $it" } }
    }
}
