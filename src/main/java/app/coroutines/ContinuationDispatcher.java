/*
 * Passes a value straight to a receiver and returns whatever the receiver gives back.
 */
package app.coroutines;

/** Hands values to receivers. */
public final class ContinuationDispatcher {
    private ContinuationDispatcher() {
    }

    public static <E> Object dispatch(ContinuationReceiver<? super E> receiver, E value) {
        return receiver.receive(value);
    }
}
