/*
 * Generic id-keyed store contract: fetch by id, save an instance, remove by id, or delete by
 * instance.
 */
package app.cache.store;

public interface Store<T> {

    T get(int id);

    T put(T info);

    void remove(int id);

    void delete(T info);
}
