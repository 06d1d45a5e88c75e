/*
 * Forwards an exception to the continuation's resumeWithException and adds no handling of its own.
 */
package app.coroutines;

/** Resumes continuations. */
public final class ContinuationResumer {
    private ContinuationResumer() {
    }

    public static void resumeWithException(Continuation<?> continuation, Throwable exception) {
        continuation.resumeWithException(exception);
    }
}
