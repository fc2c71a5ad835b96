/*
 * Returns a new fixed AspectRatio of 1.25 on every call.
 */
package app.editor3

import com.fenriro.sdk.core.AspectRatio

class DefaultAspectRatioProvider : AspectRatioProvider {
    override fun provide(): AspectRatioMode {
        return AspectRatioMode.Fixed(AspectRatio(1.25))
    }
}
