package app.coroutines;

/** A suspended computation that is resumed with the outcome it waits for. */
public interface Continuation<T> {
    void resumeWithException(Throwable exception);
}
