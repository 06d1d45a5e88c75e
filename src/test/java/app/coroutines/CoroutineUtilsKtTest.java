/*
 * Calls both resume helpers with lambda implementations and checks that the value and the
 * exception arrive unchanged.
 */
package app.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CoroutineUtilsKtTest {

    @Test
    public void valueReachesTheReceiverAndErrorReachesTheContinuation() {
        // The helper's result is whatever the receiver lambda returns, here the string it builds
        // from 7.
        Object answer = CoroutineUtilsKt.resumeWithValue((ContinuationReceiver<Integer>) value -> "got " + value, 7);
        assertEquals("got 7", answer);

        final Throwable[] resumedWith = new Throwable[1];
        IllegalStateException error = new IllegalStateException("failed");
        CoroutineUtilsKt.resumeWithException((Continuation<String>) exception -> resumedWith[0] = exception, error);
        assertSame(error, resumedWith[0]);
    }
}
