package app.thread

import threading.MessageHandlerBase

/** A [MessageHandlerBase] on the thread it serves; [thread] is null once that thread is gone. */
abstract class BaseHandler<T>(thread: T) : MessageHandlerBase<T>(thread) {
    protected val thread: T?
        get() = target
}
