package app.update.detail;

import java.util.HashMap;
import java.util.Map;

/**
 * Container wrapping an indexed collection of attributes, attached
 * to {@link Place} instances. The attributes are collected as simple
 * key-value pairs.
 */
public class Attributes
{
    /**
     * The map is wrapped as given, not copied, so later changes made through the caller's map show
     * up here.
     */
    private final Map<String, String> values;

    /**
     * Creates an instance with an empty set of key-value pairs.
     */
    public Attributes() {
        // The default backing HashMap accepts null values.
        this(new HashMap<>());
    }

    /**
     * Creates an instance that wraps the provided set of key-value pairs.
     * @param values the key-value pairs
     */
    public Attributes(Map<String, String> values) {
        this.values = values;
    }

    /**
     * Checks whether a key is known in the collection.
     * @param key the key to search for
     */
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    /**
     * Checks whether a key is known in the collection and has a non-null value.
     * @param key the key to search for
     */
    public boolean hasValue(String key) {
        // A key mapped to null makes hasKey true but hasValue false.
        return values.get(key) != null;
    }

    /**
     * Returns the value associated to the given key, or null if the key is
     * not found.
     * @param key the key to search for
     */
    public String getValue(String key) {
        return values.get(key);
    }
}
