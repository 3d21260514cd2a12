package app.util;

/**
 * A consumer
 */
public interface Consumer<T> {
    /**
     * Single abstract method, so a lambda or method reference can implement it.
     */
    void accept(T item);
}
