/*
 * Moves player commands onto the handler's thread as Android Messages and runs each one there
 * through the matching VideoPlayerThread method. Each send method packs its argument into obj, or
 * into arg1 and arg2 for ints and the looping flag. handleMessage unpacks it with the same what
 * code and cast. Messages run in queue order, with two exceptions: a new seek drops any seek still
 * pending, and release drops everything pending.
 */
package app.video.player

import android.os.Message
import android.util.Size
import android.view.Surface
import app.music.MusicEffect
import app.player.PlayerScaleType
import app.player.VideoPlayer
import app.thread.BaseHandler
import app.video.VideoRecordRange
import effect.timeline.EffectStacks
import java.util.concurrent.CountDownLatch

internal class PlayerHandler(playerThread: VideoPlayerThread) : BaseHandler<VideoPlayerThread>(playerThread) {

    /**
     * The codes only need to be distinct. handleMessage matches on each one, and removeMessages
     * depends on MSG_SEEK_TO being unique.
     */
    companion object {
        private const val MSG_QUIT = 1
        private const val MSG_SURFACE_CREATED = 2
        private const val MSG_SURFACE_CHANGED = 3
        private const val MSG_SURFACE_DESTROYED = 4
        private const val MSG_SET_SIZE = 6
        private const val MSG_SET_EVENT_LISTENER = 10
        private const val MSG_SET_RANGES = 11
        private const val MSG_PLAY = 12
        private const val MSG_PAUSE = 13
        private const val MSG_SEEK_TO = 14
        private const val MSG_SET_VOLUME = 15
        private const val MSG_SET_SCALE_TYPE = 18
        private const val MSG_SET_EFFECTS = 30
        private const val MSG_RESET_EFFECTS = 31
        private const val MSG_SET_SPEED_EFFECTS_ENABLED = 32
        private const val MSG_SET_EFFECTS_ENABLED = 33
        private const val MSG_SET_STATE_LISTENER = 34
        private const val MSG_CAPTURE_FRAME = 60
        private const val MSG_SET_MUSIC_EFFECTS = 50
        private const val MSG_SET_VIDEO_VOLUME = 45
    }

    fun sendVideoVolume(volume: Float) { sendMessage(obtainMessage(MSG_SET_VIDEO_VOLUME, volume)) }

    /**
     * Width and height go in arg1 and arg2, so nothing is boxed into obj for this message.
     */
    fun sendDimensions(width: Int, height: Int) {
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height))
    }

    fun sendClearEffects() { sendMessage(obtainMessage(MSG_RESET_EFFECTS)) }
    fun sendAudioMute(muted: Boolean) { sendMessage(obtainMessage(MSG_SET_EFFECTS_ENABLED, muted)) }
    fun sendSpeedEffectsEnabled(enabled: Boolean) { sendMessage(obtainMessage(MSG_SET_SPEED_EFFECTS_ENABLED, enabled)) }
    /**
     * The flag is stored in arg1 as an int through boolToInt and read back with intToBool in
     * handleMessage; arg2 is unused.
     */
    fun sendPlay(looping: Boolean) {
        sendMessage(obtainMessage(MSG_PLAY, boolToInt(looping), 0))
    }

    fun sendSize(size: Size) { sendMessage(obtainMessage(MSG_SET_SIZE, size)) }
    fun sendScaleType(scaleType: PlayerScaleType) {
        sendMessage(obtainMessage(MSG_SET_SCALE_TYPE, scaleType))
    }

    /**
     * Only the latest seek is kept. If seeks to 100, 200 and 300 are sent before the thread
     * reaches them, the first two are removed and only the seek to 300 runs. The Int is boxed into
     * obj and cast back on the player thread.
     */
    fun sendPosition(position: Int) {
        removeMessages(MSG_SEEK_TO)
        sendMessage(obtainMessage(MSG_SEEK_TO, position))
    }

    fun sendEffects(effects: EffectStacks) { sendMessage(obtainMessage(MSG_SET_EFFECTS, effects)) }
    fun sendMusicEffects(musicEffects: List<MusicEffect>) {
        sendMessage(obtainMessage(MSG_SET_MUSIC_EFFECTS, musicEffects))
    }

    fun sendEventListener(listener: VideoPlayer.PlayerListener?) {
        sendMessage(obtainMessage(MSG_SET_EVENT_LISTENER, listener))
    }

    fun sendStateListener(listener: VideoPlayer.PlayerPathListener?) {
        sendMessage(obtainMessage(MSG_SET_STATE_LISTENER, listener))
    }

    fun sendPause() { sendMessage(obtainMessage(MSG_PAUSE)) }
    fun sendCaptureFrame() { sendMessage(obtainMessage(MSG_CAPTURE_FRAME)) }
    /**
     * The position goes in arg1 and the range list in obj, matching how MSG_SET_RANGES is
     * unpacked; arg2 is fixed at 0.
     */
    fun sendRanges(ranges: List<VideoRecordRange>, position: Int) {
        sendMessage(
            obtainMessage(
                MSG_SET_RANGES,
                position,
                0,
                ranges
            )
        )
    }

    fun sendSurface(surface: Surface) {
        sendMessage(obtainMessage(MSG_SURFACE_CREATED, surface))
    }

    fun sendVolume(volume: Float) { sendMessage(obtainMessage(MSG_SET_VOLUME, volume)) }
    /**
     * The latch travels in obj to handleSurfaceDestroyed on the player thread. Unlike the other
     * senders, this one returns sendMessage's Boolean result.
     */
    fun sendBarrier(barrier: CountDownLatch) = sendMessage(
        obtainMessage(
            MSG_SURFACE_DESTROYED,
            barrier
        )
    )

    /**
     * Clearing the queue first means commands still waiting, such as a pending play or seek, never
     * run after release is requested. The quit message is then the only one left.
     */
    fun sendRelease() {
        removeCallbacksAndMessages(null)
        sendMessage(obtainMessage(MSG_QUIT))
    }

    /**
     * When thread is null the message is dropped without error. Any what code not listed here
     * throws, so each new send method needs a matching branch.
     */
    override fun handleMessage(msg: Message) {
        thread?.let { playerThread ->
            when (msg.what) {
                MSG_QUIT -> playerThread.release()
                MSG_SEEK_TO -> playerThread.seekTo(msg.obj as Int)
                MSG_PAUSE -> playerThread.pausePlayback()
                MSG_SET_VOLUME -> playerThread.setVolume(msg.obj as Float)
                MSG_SET_MUSIC_EFFECTS -> playerThread.setMusicEffects(msg.obj as List<MusicEffect>)
                MSG_SET_EFFECTS -> playerThread.setEffects(msg.obj as EffectStacks)
                MSG_RESET_EFFECTS -> playerThread.clearEffects()
                MSG_SET_SCALE_TYPE -> playerThread.setScaleType(msg.obj as PlayerScaleType)
                MSG_SET_RANGES -> playerThread.updateTimeRanges(
                    msg.obj as List<VideoRecordRange>,
                    msg.arg1
                )

                MSG_SET_SPEED_EFFECTS_ENABLED -> playerThread.setSpeedEffectsEnabled(msg.obj as Boolean)
                MSG_SET_SIZE -> playerThread.setDrawSize(msg.obj as Size)
                MSG_PLAY -> playerThread.startPlayback(intToBool(msg.arg1))
                MSG_SET_EFFECTS_ENABLED -> playerThread.setEffectsEnabled(msg.obj as Boolean)
                MSG_SURFACE_CHANGED -> playerThread.handleSurfaceChanged(msg.arg1, msg.arg2)
                MSG_SURFACE_CREATED -> playerThread.handleSurfaceCreated(msg.obj as Surface)
                MSG_SURFACE_DESTROYED -> playerThread.handleSurfaceDestroyed(msg.obj as CountDownLatch)
                // Using as? lets a null listener through instead of failing the cast, so sending
                // null clears the listener.
                MSG_SET_STATE_LISTENER -> playerThread.setStateListener(msg.obj as? VideoPlayer.PlayerPathListener)
                MSG_SET_VIDEO_VOLUME -> playerThread.setVideoVolume(msg.obj as Float)
                MSG_SET_EVENT_LISTENER -> playerThread.setPlayerListener(msg.obj as? VideoPlayer.PlayerListener)
                MSG_CAPTURE_FRAME -> playerThread.captureFrame()
                else -> throw RuntimeException("Unknown message ${msg.what}")
            }
        }
    }
}
