/*
 * A Handler bound to the main looper that keeps only a weak reference to its owner, so pending
 * messages don't keep the owner alive. Message code must check get() for null before using the
 * owner.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly; get() is null once the owner is gone.
 */
public class WeakRefHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakRefHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    public T get() {
        return owner.get();
    }
}
