/*
 * Static helpers that pass resuming a continuation with an exception, or dispatching a value to a
 * receiver, on to ContinuationResumer and ContinuationDispatcher.
 */
package app.coroutines;

public final class CoroutineUtilsKt {
    public static void resumeWithException(Continuation<?> continuation, Throwable exception) {
        ContinuationResumer.resumeWithException(continuation, exception);
    }

    public static <E> Object resumeWithValue(ContinuationReceiver<? super E> receiver, E value) {
        return ContinuationDispatcher.dispatch(receiver, value);
    }
}
