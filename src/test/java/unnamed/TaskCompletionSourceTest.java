/*
 * Checks that a TaskCompletionSource settles only once: after setResult, trySetException returns
 * false and setException throws IllegalStateException with "Task is already complete", and after a
 * trySetException that returned true, setResult throws the same way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TaskCompletionSourceTest {
    @Test
    public void aTaskCompletesOnce() {
        TaskCompletionSource<String> result = new TaskCompletionSource<>();
        result.setResult("done");
        assertFalse(result.trySetException(new Exception("late")));
        try {
            result.setException(new Exception("late"));
            // Reached only if setException failed to throw.
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Task is already complete", e.getMessage());
        }

        TaskCompletionSource<String> failure = new TaskCompletionSource<>();
        assertTrue(failure.trySetException(new Exception("first")));
        try {
            failure.setResult("late");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Task is already complete", e.getMessage());
        }
    }
}
