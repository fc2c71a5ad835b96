package avplayer.video

import app.video.export.DecoderEvent
import app.video.export.DecoderWorker

/**
 * An event of a worker on its way to AVPlayerVideo: Immediate ones are handled when they arrive,
 * Scheduled frames when their presentation time comes. Messages compare by identity.
 */
internal sealed class WorkerMessage(val worker: DecoderWorker, val event: DecoderEvent) {
    class Immediate(worker: DecoderWorker, event: DecoderEvent) : WorkerMessage(worker, event)

    class Scheduled(worker: DecoderWorker, event: DecoderEvent, val timeUs: Long) : WorkerMessage(worker, event)
}
