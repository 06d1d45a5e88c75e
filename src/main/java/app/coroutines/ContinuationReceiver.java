package app.coroutines;

/** Receives the value a suspended computation was waiting for and returns what it gives back. */
public interface ContinuationReceiver<E> {
    Object receive(E value);
}
