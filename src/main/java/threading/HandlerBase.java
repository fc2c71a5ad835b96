package threading;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A handler on the calling thread's looper that holds its owner weakly; {@link #getOwner()} is
 * null once the owner is gone.
 */
public abstract class HandlerBase<T> extends Handler {
    private final WeakReference<T> owner;

    protected HandlerBase(T owner) {
        super(Looper.myLooper());
        this.owner = new WeakReference<>(owner);
    }

    protected T getOwner() {
        return owner.get();
    }
}
