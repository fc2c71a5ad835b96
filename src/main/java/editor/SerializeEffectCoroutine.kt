package editor

import app.json.FenneNorParamsFactory
import app.json.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.effects.FenneNor

class SerializeEffectCoroutine(private val editor: EditorViewModel, private val effect: FenneNor?) {
    
    
    suspend operator fun invoke() {
        val file = editor.storage.file
        val serializableParams = FenneNorParamsFactory.create(effect, editor.storage)
        // If the factory returns null, nothing is appended to the effects file.
        serializableParams?.let { SessionJsonSerializer.writeFenneNor(file, it) }
        // The stored object effects that serializing all effects compares with follow the file.
        editor.soundSettings?.execute()
    }
}
