package app.di;

/**
 * Null checks that return their argument, so a caller can check and assign in one expression.
 */
public final class Preconditions {

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T requireNonNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T requireNonNullWithMessage(T reference, String message) {
        // Same as requireNonNull, but the thrown exception carries the given message.
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

}
