/*
 * Callbacks for picking or clearing an audio source, plus the retry handling inherited from
 * RetryListener.
 */
package app.json

import android.net.Uri
import app.ui.RetryListener

interface AudioSourceListener : RetryListener {

    fun onAudioPicked(audioUri: Uri)

    fun onAudioCleared()
}
