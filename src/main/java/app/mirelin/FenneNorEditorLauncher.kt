/*
 * Implements FenneNorHandler by building a FenneNorEditorFragment from the given effect, its type,
 * the video ranges and the new flag. It passes that fragment, tagged "FenneNorEditorFragment", to
 * the hosting activity's onDialogResult. Nothing happens if the weak reference is cleared or the
 * activity is not an EffectActionHandler.
 */
package app.mirelin

import androidx.fragment.app.Fragment
import app.editor4.EffectActionHandler
import app.json.FenneNorHandler
import app.fennenor.FenneNorEditorFragment
import app.video.VideoRangeList
import com.fenriro.sdk.veui.domain.effects.FenneNor
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

class FenneNorEditorLauncher : FenneNorHandler {

    /**
     * Fixed at true, because the launcher holds no state that needs setting up before
     * applyFenneNor.
     */
    override val isReady: Boolean = true

    /**
     * Opens the object effect editor through the hosting activity.
     */
    override fun applyFenneNor(
        from: WeakReference<Fragment>,
        effectType: KClass<out FenneNor>,
        effect: FenneNor?,
        videoRanges: VideoRangeList,
        isNew: Boolean
    ) {
        (from.get()?.requireActivity() as? EffectActionHandler)?.onDialogResult(
            FenneNorEditorFragment.newInstance(
                videoRanges = videoRanges,
                fenneNor = effect,
                effectType = effectType,
                isNew = isNew
            ), "FenneNorEditorFragment"
        )
    }

}
