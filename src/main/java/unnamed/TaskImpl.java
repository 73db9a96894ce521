package unnamed;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Completes once, with either a result or an exception; completion state is guarded by lock.
 */
final class TaskImpl<TResult> extends Task<TResult> {
    private final CompletionListenerQueue<TResult> completionQueue;
    private Exception exception;
    private boolean isComplete;
    private final Object lock;
    private TResult result;

    TaskImpl() {
        this.lock = new Object();
        this.completionQueue = new CompletionListenerQueue<>();
    }

    private void checkNotComplete() {
        Preconditions.checkState(!this.isComplete, "Task is already complete");
    }

    public void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            checkNotComplete();
            this.isComplete = true;
            this.exception = exception;
        }
        // Listeners are drained after the lock is released, so callbacks never run while holding
        // it.
        this.completionQueue.drain(this);
    }

    public void setResult(TResult result) {
        synchronized (this.lock) {
            checkNotComplete();
            this.isComplete = true;
            this.result = result;
        }
        this.completionQueue.drain(this);
    }

    /**
     * Unlike setException, a second completion returns false instead of throwing; listeners run
     * only when this call completed the task.
     */
    public boolean trySetException(Exception exception) {
        boolean success = true;
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            if (this.isComplete) {
                success = false;
            } else {
                this.isComplete = true;
                this.exception = exception;
            }
        }
        if (success) {
            this.completionQueue.drain(this);
        }
        return success;
    }
}
