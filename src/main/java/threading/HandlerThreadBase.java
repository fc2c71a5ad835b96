package threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A thread with its own looper and a handler on it. {@link #startHandler()} starts the thread and
 * returns once the handler exists; {@link #finish()} ends the loop after the queued messages.
 */
public abstract class HandlerThreadBase<H extends Handler> extends Thread {
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile Looper looper;
    protected volatile H handler;

    protected HandlerThreadBase(String name) {
        super(name);
    }

    /** Called on this thread, with its looper prepared. */
    protected abstract H createHandler();

    /** Called on this thread after the handler is created, before the loop runs. */
    protected void onLooperPrepared() {
    }

    /** Called on this thread after the loop has ended. */
    protected void onLooperStopped() {
    }

    @Override
    public void run() {
        Looper.prepare();
        try {
            looper = Looper.myLooper();
            handler = createHandler();
            onLooperPrepared();
        } finally {
            ready.countDown();
        }
        Looper.loop();
        try {
            onLooperStopped();
        } finally {
            handler = null;
        }
    }

    public H startHandler() {
        start();
        boolean interrupted = false;
        while (true) {
            try {
                ready.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return handler;
    }

    public H startAndGetHandler() {
        return startHandler();
    }

    public H getHandler() {
        return handler;
    }

    public void finish() {
        Looper l = looper;
        if (l != null) l.quitSafely();
    }

    public void quit() {
        finish();
    }

    public void quitThread() {
        finish();
    }
}
