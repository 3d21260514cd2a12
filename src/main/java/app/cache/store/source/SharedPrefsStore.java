/*
 * Implements the id-keyed Store contract on top of one PrefsItemIndex, which holds records in
 * memory and persists them to SharedPreferences. Every operation synchronizes on that index, so
 * concurrent callers never interleave changes to its in-memory table or its preference edits.
 */
package app.cache.store.source;

import android.content.SharedPreferences;

import app.cache.store.Store;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SharedPrefsStore<T> implements Store<T> {
    /**
     * This index is also the lock object; PrefsItemIndex does no locking of its own.
     */
    private final PrefsItemIndex<T> cache;

    protected SharedPrefsStore(SharedPreferences prefs, PrefsItemIndex.Codec<T> codec) {
        // Building the index loads all saved entries at once and removes any that fail to decode.
        this(new PrefsItemIndex<>(prefs, codec));
    }

    protected SharedPrefsStore(PrefsItemIndex<T> index) {
        this.cache = index;
    }

    @Override
    public T get(int id) {
        synchronized (cache) {
            return cache.getById(id);
        }
    }

    @Override
    public T put(T info) {
        synchronized (cache) {
            return cache.put(info);
        }
    }

    @Override
    public void remove(int id) {
        synchronized (cache) {
            cache.removeById(id);
        }
    }

    @Override
    public void delete(T info) {
        synchronized (cache) {
            cache.remove(info);
        }
    }

    /**
     * Builds a new list while holding the lock, so callers can iterate it without locking and do
     * not see later changes; the records themselves are not copied.
     */
    public Collection<T> getAll() {
        synchronized (cache) {
            Collection<T> copy = new ArrayList<>(cache.size());

            cache.copyAllTo(copy);

            return copy;
        }
    }
}
