package unnamed;

/**
 * Callback run once per listener after its task has completed.
 */
interface CompletionListener<TResult> {
    void onComplete(Task<TResult> task);
}
