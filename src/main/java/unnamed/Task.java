package unnamed;

/**
 * The result of an asynchronous operation; TaskImpl completes it.
 */
public abstract class Task<TResult> {
}
