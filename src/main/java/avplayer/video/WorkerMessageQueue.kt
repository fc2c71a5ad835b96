package avplayer.video

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.video.export.DecoderWorker
import java.lang.ref.WeakReference

/**
 * Delivers worker messages to the player on the looper of the thread that made the queue. A
 * message the player does not accept yet is deferred for its worker until flush(worker).
 */
internal class WorkerMessageQueue(private val player: WeakReference<AVPlayerVideo>) {
    val looper: Looper = Looper.myLooper() ?: Looper.getMainLooper()

    /** Posted and not yet delivered; any thread adds to it. */
    private val pending = mutableListOf<WorkerMessage>()
    private val deferred = mutableListOf<WorkerMessage>()

    private val handler = Handler(looper) { message ->
        val msg = message.obj as WorkerMessage
        val delivered = synchronized(pending) { pending.removeAll { it === msg } }
        val target = player.get()
        if (delivered && target != null) {
            dispatch(target, msg)
        }
        true
    }

    /** Posts [msg] for delivery at [uptimeMs] on the uptime clock, by default now. */
    fun enqueue(msg: WorkerMessage, uptimeMs: Long = SystemClock.uptimeMillis()) {
        synchronized(pending) { pending += msg }
        handler.sendMessageAtTime(handler.obtainMessage(0, msg), uptimeMs)
    }

    fun dispatch(target: AVPlayerVideo, msg: WorkerMessage) {
        if (target.acceptsMessage(msg)) {
            target.onMessage(msg)
        } else {
            deferred += msg
        }
    }

    /** Posts the deferred messages of [worker] again. */
    fun flush(worker: DecoderWorker) {
        deferredOf(worker).forEach { enqueue(it) }
    }

    /** Takes the posted, undelivered messages of [worker] off the queue. */
    fun pendingOf(worker: DecoderWorker): List<WorkerMessage> = synchronized(pending) {
        pending.filter { it.worker == worker }.also { taken -> pending.removeAll { it in taken } }
    }

    /** Takes the deferred messages of [worker]. */
    fun deferredOf(worker: DecoderWorker): List<WorkerMessage> =
        deferred.filter { it.worker == worker }.also { taken -> deferred.removeAll { it in taken } }

    /** True while messages of [worker] wait to be presented or accepted. */
    fun isBlocked(worker: DecoderWorker): Boolean =
        deferred.any { it.worker == worker } || synchronized(pending) { pending.any { it.worker == worker && it is WorkerMessage.Scheduled } }
}
