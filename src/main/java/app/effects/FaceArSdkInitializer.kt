/*
 * Sets up the native Face AR SDK. The companion loads the native library when the class is first
 * initialised, and the constructor hands the context to the SDK's ContextProvider.
 */
package app.effects

import android.content.Context
import app.effects2.EditorUtilityManager
import com.fenriro.sdk.recognizer.b_2
import com.fenriro.sdk.utils.ContextProvider

class FaceArSdkInitializer(private val context: Context, private val effectPlayerResourceManager: ResourceProvider, private val faceArToken: String) : EditorUtilityManager {
        companion object{
            init {
                System.loadLibrary("fenriro")
            }
        }
    init {
        ContextProvider.setContext(context)
    }

    override fun initialize() {
        // Resources are prepared before the model directory path is read and passed on with the
        // token.
        effectPlayerResourceManager.prepare()
        b_2.m(listOf(effectPlayerResourceManager.modelDir().absolutePath), faceArToken)
    }
}
