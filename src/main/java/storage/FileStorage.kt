package storage

import app.draft2.FileProvider
import app.effects.media.SerializableCameraRecording
import app.json.SessionJsonSerializer
import app.session.SessionTask
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The camera part of the session file: its recordings, read again on each execute().
 */
class FileStorage(val fileProvider: FileProvider) :
    SessionTask<MutableStateFlow<List<SerializableCameraRecording>>>(fileProvider) {

    override val state = MutableStateFlow(emptyList<SerializableCameraRecording>())

    init {
        onExecute()
    }

    override fun onExecute() {
        state.value = SessionJsonSerializer.readCameraRecordings(sessionFile)
    }
}
