/*
 * Keeps the current music track in an EffectsStore as SerializableCameraTrackParams and mirrors it
 * into LiveData. Reading session converts the stored params to TrackData, and writing converts the
 * other way before publishing. The LiveData receives the value exactly as it was passed in.
 */
package app.draft2

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.effects.media.SerializableCameraTrackParams

class SessionStore(
    private val sessionSerializer: EffectsStore,
) : SessionHolder {

    private val _sessionLiveData: MutableLiveData<TrackData?> = MutableLiveData()
    override val sessionLiveData: LiveData<TrackData?> = _sessionLiveData

    /**
     * This works only because _sessionLiveData is declared above, so it is already set when the
     * block runs. It publishes whatever the getter reads from the store.
     */
    init {
        postSession(session)
    }

    override var session: TrackData?
        set(value) {
            // When the id matches the stored one, the stored params are kept and value's other
            // fields are not written.
            val savedMusicTrack = sessionSerializer.playbackState.let {
                when {
                    value == null -> null
                    // If nothing is stored and value.id is null, this test is false and the else
                    // branch stores null.
                    value.id != it?.id -> {
                        SerializableCameraTrackParams(
                            id = value.id,
                            localUri = value.localUri,
                            title = value.title,
                            artist = value.artist,
                            fromMs = value.fromMs,
                            toMs = value.toMs
                        )
                    }
                    else -> it
                }
            }
            sessionSerializer.setState(savedMusicTrack)
            postSession(value)
        }
        get() {
            // Builds a fresh TrackData from the stored params on each read, or returns null when
            // nothing is stored.
            return sessionSerializer.playbackState?.let {
                TrackData(
                    id = it.id,
                    title = it.title,
                    localUri = it.localUri,
                    artist = it.artist,
                    fromMs = it.fromMs,
                    toMs = it.toMs,
                )
            }
        }

    override fun restore() {
        postSession(session)
    }

    private fun postSession(session: TrackData?) {
        // On the main thread, setValue updates observers at once. postValue from other threads is
        // delivered later on the main thread.
        if (Thread.currentThread().id == Looper.getMainLooper().thread.id) {
            _sessionLiveData.value = session
        } else {
            _sessionLiveData.postValue(session)
        }
    }
}
