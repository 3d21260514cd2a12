/*
 * Wraps a Provider so that the first value it returns is cached and handed out by every later get,
 * using double-checked locking on volatile fields.
 */
package app.di;

import javax.inject.Provider;

/**
 * A Provider wrapper that caches the value of the wrapped provider.
 */
public final class DoubleCheck implements Provider {

    /**
     * Private sentinel for no value yet, so a null from the provider is still cached.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider provider;
    private volatile Object value = UNINITIALIZED;

    private DoubleCheck(Provider provider) {
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    public static <T> Provider<T> of(Provider<T> provider) {
        Preconditions.requireNonNull(provider);
        // An existing wrapper is returned as is, so wrapping twice adds no second cache.
        if (provider instanceof DoubleCheck) {
            return provider;
        }
        return new DoubleCheck(provider);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object get() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                // Read again under the lock, since another thread may have filled the value while
                // this one waited.
                result = value;
                if (result == UNINITIALIZED) {
                    value = result = provider.get();
                    // Dropping the provider lets it be collected; if get throws, value stays unset
                    // and the next call tries again.
                    provider = null;
                }
            }
        }
        return result;
    }

}
