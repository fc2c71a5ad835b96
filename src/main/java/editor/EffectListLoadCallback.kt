/*
 * Stores a freshly loaded effect list in a shared reference and then calls initMusicTracks with
 * both the list and the name reference, so tracks are built from whatever name has been stored by
 * then.
 */
package editor

import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.core.effects.e_2
import kotlin.jvm.internal.Ref

internal class EffectListLoadCallback(private val effectsRef: Ref.ObjectRef<List<e_2>?>, private val nameRef: Ref.ObjectRef<String?>, private val editor: EditorViewModel, private val liveData: MutableLiveData<List<e_2>>) : Function1<List<e_2>, Unit> {
    fun onEffectsLoaded(list: List<e_2>) {
        effectsRef.element = list
        
        editor.initMusicTracks(effectsRef, nameRef, liveData)
    }
    
    override fun invoke(p1: List<e_2>) {
        onEffectsLoaded(p1)
    }
}
