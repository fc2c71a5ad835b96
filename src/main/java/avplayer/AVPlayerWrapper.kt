/*
 * Implements PlayerControls by driving a video player and an audio playback engine that share one
 * AudioVideoSync controller and one WindowTimeline. init must run before any other call that
 * reaches either player, because both are created there and held in notNull delegates. getSegments
 * takes clip ranges and rebuilds the windows, the audio sources and the sync state, then hands the
 * ranges to the video player. play, pause and seekTo keep the two players' playing flags in step.
 * Speed effects go to the audio engine and the sync controller, and the video speed is recomputed
 * on every decoder submit.
 */
package avplayer

import android.content.Context
import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import android.util.Size
import app.playback.sync.AudioVideoSync
import app.playback.sync.SyncListener
import app.video.TimeBundle
import app.video.VideoRecordRange
import app.video.export.SyncTimeReader
import app.video.player.Decoder
import app.video.player.FrameSink
import app.video.player.PlayerControls
import avplayer.video.AVPlayerVideo
import com.fenriro.sdk.core.effects.ExportManager
import com.fenriro.sdk.playback.internal.avplayer.audio.AudioOutputProvider
import com.fenriro.sdk.playback.internal.avplayer.audio.AudioPlayback
import com.fenriro.sdk.playback.internal.avplayer.audio.AudioPlayback.AudioSource
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import app.music.MusicEffect
import effect.timeline.SpeedTimedEffect
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates
import app.player.PlayerError
import app.playback.PlayerState
import app.ui2.TimeUtils

internal class AVPlayerWrapper(
    private val context: Context,
    private val videoDecoderFactory: VideoDecoderFactory,
    private val audioOutputProvider: AudioOutputProvider
) : PlayerControls {
    private var listener: PlayerControls.Listener? = null
    private var videoListener: Decoder? = null
    private var mediaCallback: FrameSink? = null
    /**
     * Wanted playing state mirrored onto both players; play and pause return early when it already
     * matches, and getSegments, seekTo and init reapply it.
     */
    private var playing: Boolean = false

    /**
     * Last state reported by the sync controller; isFinished reads it.
     */
    private var playbackState: PlayerState = PlayerState.IDLE

    /**
     * onReady calls rewind(), which seeks back to window 0, time 0.
     */
    private val internalListener = object : SyncListener {
        override fun onReady() {
            Log.d("AVPlayerWrapper", "Restart -> rewind")
            rewind()
        }

        // Stores the state before forwarding, so isFinished already agrees when the outer listener
        // runs.
        override fun onPlaybackStateChanged(state: PlayerState) {
            playbackState = state
            listener?.onStateChanged(state)
        }
    }

    private val windowTimeline = WindowTimeline(context)
    /**
     * Shares the timeline with the controller; getSegments updates the windows and then resets the
     * controller.
     */
    private val playbackController = AudioVideoSync(internalListener, windowTimeline)

    /**
     * Assigned only in init; reading either one earlier throws IllegalStateException from
     * Delegates.notNull.
     */
    private var videoPlayer: AVPlayerVideo by Delegates.notNull()
    private var musicPlayer: AudioPlayback by Delegates.notNull()

    /**
     * Copies of the last accepted ranges; seekTo adds their playFromMs to window-relative times.
     */
    private var videos: List<VideoRecordRange> = emptyList()
    /**
     * The music player always gets the video tracks followed by the effect tracks, so either list
     * can be rebuilt on its own.
     */
    private var videoAudioTracks: List<AudioSource> = emptyList()
    private var effectAudioTracks: List<AudioSource> = emptyList()
    private var volume: Float = 1F
    private var useSpeedEffects: Boolean = true
    private var speedEffects: Iterable<SpeedTimedEffect> = emptyList()
    private var size: Size = Size(720, 1280)

    private val playerErrorListener = object : AVPlayerVideo.PlayerListener {
        override fun onEvent(error: PlayerError) {
            listener?.onError(error)
        }
    }

    /**
     * Wraps the outer Decoder so that each submitted request first updates the video speed for the
     * current position.
     */
    private val videoPlayerListener = object : Decoder {
        override fun start() {
            videoListener?.start()
        }

        override fun submit(request: Decoder.Request?) {
            applyVideoSpeed()
            videoListener?.submit(request)
        }
    }

    override val isFinished: Boolean get() = playbackState == PlayerState.FINISHED

    override fun setSpeedEffectsEnabled(enabled: Boolean) {
        useSpeedEffects = enabled
        applySpeedToMusic()
        applySpeedToPlayback()
        applyVideoSpeed()
    }

    override fun setEffects(effects: List<MusicEffect>) {
        effectAudioTracks = effects.map { AudioSource.create(it) }
        applyAudioTracks()
    }

    private fun applyAudioTracks() {
        musicPlayer.setSources(videoAudioTracks + effectAudioTracks)
    }

    override fun setTimelineEffects(effects: Iterable<SpeedTimedEffect>) {
        // toList takes a snapshot, so later changes to the caller's iterable are not seen.
        speedEffects = effects.toList()
        applySpeedToMusic()
        applySpeedToPlayback()
        applyVideoSpeed()
    }

    private fun applySpeedToMusic() {
        val effects = if (useSpeedEffects) speedEffects else emptyList()
        musicPlayer.setEffects(effects)
    }

    private fun applySpeedToPlayback() {
        val effects = if (useSpeedEffects) speedEffects else emptyList()
        playbackController.speedEffects = effects
    }

    private fun applyVideoSpeed() {
        if (!useSpeedEffects) {
            videoPlayer.playbackSpeed = 1F
        } else {
            val position = getPosition()
            // The fold keeps the last effect in iteration order that covers the position; with
            // none it stays 1. For example, effects A at 2x and then B at 0.5x that both cover the
            // position give 0.5.
            val speed = speedEffects.fold(1F) { current, effect ->
                if (effect.covers(position)) {
                    effect.speed
                } else {
                    current
                }
            }
            videoPlayer.playbackSpeed = speed
        }
    }

    override fun pause() {
        if (!playing) {
            return
        }
        playing = false
        // Stops video before music; play starts music before video.
        videoPlayer.playing = playing
        musicPlayer.setPlaying(playing)
    }

    /**
     * looping is applied only on the change to playing, so a call made while already playing
     * ignores the new looping value.
     */
    override fun play(looping: Boolean) {
        if (playing) {
            return
        }
        playing = true
        videoPlayer.looping = looping
        musicPlayer.setPlaying(playing)
        videoPlayer.playing = playing
    }

    private fun getWindowRanges(): List<LongRange> {
        return windowTimeline.windows.map {
            LongRange(
                start = TimeUtils.nanosToMicros(it.startUs),
                endInclusive = TimeUtils.nanosToMicros(it.endUs)
            )
        }
    }

    /**
     * When the video player reports no change in the copied ranges, nothing is rebuilt and the
     * current windows are returned.
     */
    override fun getSegments(videoRanges: List<VideoRecordRange>, seekPosition: TimeBundle?): List<LongRange> {
        val newRanges = videoRanges.map { it.copy() }
        if (!videoPlayer.hasRangesChanged(newRanges)) {
            return getWindowRanges()
        } else {
            videos = newRanges
        }

        // Order matters: buildAudioTracks reads bounds through windowTimeline.getWindow, so
        // updateWindows must run first or the new indices may not exist.
        windowTimeline.updateWindows(videos)
        playbackController.reset()
        videoAudioTracks = buildAudioTracks(videos)
        applyAudioTracks()
        musicPlayer.flush()

        // A seek time is relative to its clip's playFromMs. For example, window 1 with playFromMs
        // 2000 and time 500 seeks to 2500. A window with no clip adds 0.
        val seekTo = seekPosition?.let {
            val videoOffset = videos.getOrNull(it.window)?.playFromMs ?: 0L
            seekPosition.copy(time = it.time + videoOffset.toInt())
        }
        videoPlayer.setVideoRanges(videos, seekTo)
        videoPlayer.playing = playing
        musicPlayer.setPlaying(playing)

        return getWindowRanges()
    }

    /**
     * Does nothing when no clips are loaded; otherwise timeBundle.window must be a valid index
     * into videos. While playing, both players are stopped around the reset, flush and seek, then
     * restarted music first.
     */
    override fun seekTo(timeBundle: TimeBundle) {
        if (videos.isEmpty()) {
            return
        }
        if (playing) {
            videoPlayer.playing = false
            musicPlayer.setPlaying(false)
        }
        playbackController.reset()
        musicPlayer.flush()

        videoPlayer.seekToRange(
            timeBundle.window,
            timeBundle.time + videos[timeBundle.window].playFromMs
        )
        if (playing) {
            musicPlayer.setPlaying(true)
            videoPlayer.playing = true
        }
    }

    /**
     * Only the clips' main tracks take this volume, because additional tracks keep their own; an
     * equal value skips the rebuild.
     */
    override fun setVolume(volume: Float) {
        if (this.volume == volume) {
            return
        }
        this.volume = volume
        videoAudioTracks = buildAudioTracks(videos)
        applyAudioTracks()
    }

    private fun buildAudioTracks(videos: List<VideoRecordRange>): List<AudioSource> {
        // Each video's audio starts where the previous windows end
        var videoAudioOffsetMs = 0L
        // Makes up to two sources per clip, the main one and one for any additionalAudioSourceUri
        // that is not Uri.EMPTY; listOfNotNull drops sources whose creation returned null.
        return videos.flatMapIndexed { index, video ->
            val window = windowTimeline.getWindow(index)
            val mainTrack = window.let { video.sourceUri.createAudioTrack(video.mediaId, it.startUs, it.endUs, videoAudioOffsetMs, volume) }
            val secondaryTrack = window.let {
                if (video.additionalAudioSourceUri != Uri.EMPTY) {
                    // A name-based UUID of the URI plus mediaId, so the same pair gets the same id
                    // on every rebuild.
                    val uuid = (video.additionalAudioSourceUri.toString() + "_" + video.mediaId.toString()).toByteArray().let {
                        ParcelUuid(UUID.nameUUIDFromBytes(it))
                    }
                    video.additionalAudioSourceUri.createAudioTrack(uuid, it.startUs, it.endUs, videoAudioOffsetMs, video.additionalAudioSourceVolume)
                } else {
                    null
                }
            }
            // The offset grows by each window's converted length even if that clip's tracks
            // failed, so later clips keep their place.
            videoAudioOffsetMs += TimeUtils.nanosToMicros(window.endUs - window.startUs)

            listOfNotNull(mainTrack, secondaryTrack)
        }
    }

    /**
     * Clamps audio to the window. The start is the later of the window start and the first sync
     * time, and the end is the smaller of videoEndUs minus that start and the last sync time. A
     * start past the window start delays the source by the gap: start 100 with first sync 150 adds
     * the converted 50 to the offset. Any exception gives null.
     */
    private fun Uri.createAudioTrack(uuid: ParcelUuid, videoStartUs: Long, videoEndUs: Long, videoAudioOffsetMs: Long, volume: Float): AudioSource? {
        return runCatching {
            val audioSyncReader = SyncTimeReader(context, this, false)
            val audioStartUs: Long
            val audioEndUs: Long
            try {
                audioStartUs = max(videoStartUs, audioSyncReader.findNextSyncTime(Long.MIN_VALUE))
                audioEndUs = min(videoEndUs - audioStartUs, audioSyncReader.findPrevSyncTime(Long.MAX_VALUE))
            } finally {
                // Closes the reader even when a lookup throws.
                audioSyncReader.close()
            }
            AudioSource(
                uuid,
                this,
                TimeUtils.nanosToMicros(audioStartUs),
                TimeUtils.nanosToMicros(audioEndUs),
                videoAudioOffsetMs + TimeUtils.nanosToMicros(audioStartUs - videoStartUs),
                volume,
                ExportManager.getInstance(),
                true
            )
        }.getOrNull()
    }

    override fun setSize(size: Size) {
        if (this.size == size) {
            return
        }
        this.size = size
        videoPlayer.drawSize = size
    }

    /**
     * The video player gets videoPlayerListener instead of the given Decoder, so its submits pass
     * through applyVideoSpeed. It starts looping and takes the current playing flag.
     */
    override fun init(videoListener: Decoder, frameSink: FrameSink?) {
        this.videoListener = videoListener
        this.mediaCallback = frameSink

        musicPlayer = AudioPlayback(context, frameSink, playbackController, audioOutputProvider)
        videoPlayer = AVPlayerVideo(context, videoPlayerListener, size, videoDecoderFactory, playbackController)
            .apply {
                looping = true
                listener = playerErrorListener
                this.playing = this@AVPlayerWrapper.playing
            }
    }

    override fun rewind() {
        seekTo(TimeBundle(0, 0))
    }

    /**
     * Read from the sync controller, not the video player; applyVideoSpeed depends on this value.
     */
    override fun getPosition(): TimeBundle {
        return TimeBundle(
            window = playbackController.window,
            time = playbackController.positionInWindow
        )
    }

    /**
     * Pauses first so both players are stopped; only the video player receives onReleased.
     */
    override fun release(onReleased: () -> Unit) {
        pause()
        musicPlayer.release()
        videoPlayer.release(onReleased)
    }

    override fun setListener(listener: PlayerControls.Listener) {
        this.listener = listener
    }
}
