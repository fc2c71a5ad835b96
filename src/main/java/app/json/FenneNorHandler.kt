package app.json

import androidx.fragment.app.Fragment
import app.video.VideoRangeList
import com.fenriro.sdk.veui.domain.effects.FenneNor
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

interface FenneNorHandler {
    val isReady: Boolean

    /**
     * effect may be null, but effectType still names the FenneNor kind meant.
     */
    fun applyFenneNor(
        sourceFragment: WeakReference<Fragment>,
        effectType: KClass<out FenneNor>,
        effect: FenneNor?,
        ranges: VideoRangeList,
        longVideo: Boolean
    )
}
