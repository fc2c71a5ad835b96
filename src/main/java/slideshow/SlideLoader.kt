package slideshow

import android.util.Size

/**
 * Implementations load the image into the given texture; the returned size decides zoom or shift
 * effects.
 */
interface SlideLoader {

    /**
     * Loads the slide into [textureID] using [scaler]
     *
     * @return The size of the loaded resulted texture [Size].
     */
    fun measureSlide(textureID: Int, scaler: ViewportScaler): Size
}
