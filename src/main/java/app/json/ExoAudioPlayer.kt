/*
 * Plays audio from a Uri through a single ExoPlayer behind the VideoPlayer interface. Player
 * commands are queued through doInPlayerScope onto a main-thread coroutine scope, while isPrepared
 * and isPlaying read the player directly. The ExoPlayer is created on the first setSource, so
 * earlier commands do nothing. A polling job, started by setOnProgressListener or setRange, wraps
 * playback back to the start of playRange and reports the position about every 33 ms. release
 * tears down the listener, the job, the player and the scope; a later call builds a fresh scope,
 * but it needs setSource again.
 */
package app.json

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.draft2.VideoPlayer

class ExoAudioPlayer(private val context: Context) : VideoPlayer {
    /**
     * NONE skips synchronization, which holds up because the factory is read only inside
     * doInPlayerScope on the main scope.
     */
    private val mediaSourceFactoryLazy: Lazy<ProgressiveMediaSource.Factory> = lazy(LazyThreadSafetyMode.NONE) {
        val dataSourceFactory = DefaultDataSource.Factory(context)
        val extractorsFactory = DefaultExtractorsFactory()
        // This lets the extractor seek in files without a seek table by assuming a constant
        // bitrate.
        extractorsFactory.setConstantBitrateSeekingEnabled(true)
        ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
    }

    private var coroutineScope: CoroutineScope? = MainScope()
    private var playRange: LongRange? = null
    private val mediaSourceFactory: ProgressiveMediaSource.Factory
        get() = mediaSourceFactoryLazy.value

    private var exoPlayer: ExoPlayer? = null

    /**
     * The block runs later and not before this returns. For example, reset clears playRange at
     * once, while the stop it queues runs afterwards.
     */
    private fun doInPlayerScope(block: () -> Unit) {
        if (coroutineScope == null) {
            coroutineScope = MainScope()
        }

        coroutineScope?.launch {
            block()
        }
    }

    override fun setOnProgressListener(listener: ((positionMs: Long) -> Unit)?) {
        positionListener = listener
        startUpdateJob()
    }

    private var updateJob: Job? = null
    private var positionListener: ((positionMs: Long) -> Unit)? = null
    private fun startUpdateJob() {
        updateJob?.cancel()
        // This IO scope is not tied to coroutineScope, so release has to cancel updateJob itself.
        updateJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            while (isActive) {
                // Each tick hands the work to the main scope, so the player is only touched on the
                // main thread.
                doInPlayerScope {
                    val exoPlayer = exoPlayer
                    exoPlayer?.let { player ->
                        // Jump back to the range start once playback passes its end
                        playRange?.let { range ->
                            if (player.currentPosition >= range.last) {
                                player.seekTo(range.first)
                                range.first
                            } else {
                                player.currentPosition
                            }
                        }
                        positionListener?.let { listener ->
                            launch(Dispatchers.Main) {
                                listener(player.currentPosition)
                            }
                        }
                    }
                }
                // A 33 ms delay gives roughly 30 position updates per second.
                delay(33)
            }
        }
        updateJob?.start()
    }

    fun clearListener() {
        positionListener = null
    }

    override fun seekTo(position: Long) {
        doInPlayerScope {
            exoPlayer?.seekTo(position)
        }
    }

    override fun setSpeed(speed: Float) {
        doInPlayerScope {
            exoPlayer?.setPlaybackParameters(PlaybackParameters(speed))
        }
    }

    override fun isPrepared(): Boolean {
        val player = exoPlayer
        // STATE_IDLE means there is no prepared media, so prepared requires both a player and a
        // non-idle state.
        return player != null && player.playbackState != Player.STATE_IDLE
    }


    override fun reset(stop: Boolean) {
        Log.d("ExoAudioPlayer", "reset(stop=$stop)")
        doInPlayerScope {
            exoPlayer?.let { player ->
                if (stop) {
                    player.stop()
                } else {
                    player.pause()
                }
                player.clearMediaItems()
            }
        }
        // This is cleared straight away, before the queued stop or pause has run.
        playRange = null
    }

    override fun setLooping(looping: Boolean) {
        doInPlayerScope {
            exoPlayer?.repeatMode = if (looping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }
    }

    override fun setRange(start: Long, end: Long) {
        Log.d("ExoAudioPlayer", "play")
        // If end is 0 or less, the previous playRange stays in force. For example, setRange(0, 0)
        // keeps wrapping within an earlier range.
        if (end > 0) {
            playRange = LongRange(start, end)
        }
        doInPlayerScope {
            exoPlayer?.let { player ->
                player.repeatMode = Player.REPEAT_MODE_ALL
                player.seekTo(start)
                player.play()
            }
        }
        // Polling is restarted only when no job is active, which keeps a single poller running.
        if (updateJob == null || updateJob?.isActive != true) {
            startUpdateJob()
        }
    }

    override fun setSource(uri: Uri) {
        Log.d("ExoAudioPlayer", "prepareTrack - " + uri.path)
        doInPlayerScope {
            val mediaItem = MediaItem.fromUri(uri)
            val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
            // Set media source to the player, if the player exists, or create a new one if it doesn't
            exoPlayer?.let { player ->
                player.setMediaSource(mediaSource, true)
                player.seekTo(0)
                player.prepare()
            } ?: run {
                // This is the only place a player is created. Storing it lets later queued
                // commands reach it.
                val player = ExoPlayer.Builder(context).build()
                player.prepare()
                player.setMediaSource(mediaSource, true)
                exoPlayer = player
            }
        }
    }

    override fun setAutoPlay(repeat: Boolean, position: Long) {
        Log.d("ExoAudioPlayer", "play")
        doInPlayerScope {
            exoPlayer?.let { player ->
                player.repeatMode = if (repeat) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
                player.seekTo(position)
                player.play()
            }
        }
    }

    override fun isPlaying(): Boolean {
        return exoPlayer?.isPlaying ?: false
    }

    override fun pause() {
        Log.d("ExoAudioPlayer", "pause")
        doInPlayerScope {
            exoPlayer?.pause()
        }
    }

    /**
     * All teardown runs inside one queued block. Cancelling the scope at its end does not stop the
     * remaining lines, because nothing after it suspends.
     */
    override fun release() {
        Log.d("ExoAudioPlayer", "release")
        doInPlayerScope {
            clearListener()
            updateJob?.cancel()
            updateJob = null
            exoPlayer?.release()
            exoPlayer = null
            coroutineScope?.cancel()
            coroutineScope = null
        }
    }
}
