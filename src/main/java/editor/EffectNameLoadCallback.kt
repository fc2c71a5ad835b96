/*
 * Takes a name from an event, stores it in a shared reference, then calls initMusicTracks with the
 * effect list and name references.
 */
package editor

import androidx.lifecycle.MutableLiveData
import app.ui.Event
import com.fenriro.sdk.core.effects.e_2
import kotlin.jvm.internal.Ref

internal class EffectNameLoadCallback(private val nameRef: Ref.ObjectRef<String?>, private val effectsRef: Ref.ObjectRef<List<e_2>?>, private val editor: EditorViewModel, private val liveData: MutableLiveData<List<e_2>>) : Function1<Event<String?>, Unit> {
    fun onNameLoaded(event: Event<String?>) {
        // A null result is stored as is, replacing any name saved earlier.
        nameRef.element = event.getContentIfNotHandled()
        
        editor.initMusicTracks(effectsRef, nameRef, liveData)
    }
    
    override fun invoke(p1: Event<String?>) {
        onNameLoaded(p1)
    }
}
