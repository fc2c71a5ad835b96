/*
 * Suspending task that releases the editor's captions manager.
 */
package editor

class DestroyCaptionsCoroutine(private val editor: EditorViewModel) {
    
    
    suspend operator fun invoke() {
        editor.captionsManager.release()
    }
}
