package app.coroutines;

/**
 * Both helpers only forward to the resumer or dispatcher; the first parameter acts as the
 * receiver.
 */
public final class CoroutineUtilsKt {
    public static final void resumeWithException(Continuation<?> $this$resumeWithException, Throwable exception) {
        ContinuationResumer.resumeWithException($this$resumeWithException, exception);
    }

    public static final <E> Object resumeWithValue(ContinuationReceiver<? super E> $this$resumeWithValue, E value) {
        return ContinuationDispatcher.dispatch($this$resumeWithValue, value);
    }
}
