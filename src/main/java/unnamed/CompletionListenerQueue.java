package unnamed;

import java.util.Queue;

class CompletionListenerQueue<TResult> {
    private Queue<CompletionListener<TResult>> listeners;
    private final Object lock = new Object();
    private boolean dispatching;

    /**
     * Only one caller dispatches at a time; any other caller returns at once.
     */
    public void drain(Task<TResult> task) {
        synchronized (this.lock) {
            if (this.listeners == null || this.dispatching) {
                return;
            }
            this.dispatching = true;
        }
        while (true) {
            CompletionListener<TResult> listener;
            synchronized (this.lock) {
                listener = this.listeners.poll();
                if (listener == null) {
                    this.dispatching = false;
                    return;
                }
            }
            // Called outside the lock, so a listener that re-enters this queue cannot deadlock.
            listener.onComplete(task);
        }
    }
}
