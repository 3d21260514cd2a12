/*
 * Declares a Provider subtype that adds no methods beyond get.
 */
package app.di;

import javax.inject.Provider;

public interface ScopedProvider<T> extends Provider<T> {
}
