package app.cache.store.source;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Keeps items in memory and mirrors each into SharedPreferences under its id as key, with key
 * "ids" listing all ids joined by '|'. It takes no locks; SharedPrefsStore serialises access.
 */
public class PrefsItemIndex<T> {
    /**
     * Matches '|' only when no backslash precedes it, so an escaped separator stays inside its
     * field.
     */
    private static final Pattern UNESCAPED_SEPARATOR_PATTERN = Pattern.compile("(?<!\\\\)" + Pattern.quote("|"));
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile(Pattern.quote("|"));
    private static final Pattern ESCAPED_SEPARATOR_PATTERN = Pattern.compile("\\\\" + Pattern.quote("|"));
    private final SharedPreferences prefs;
    private final Codec<T> codec;
    private final SparseArray<T> items;

    public PrefsItemIndex(SharedPreferences prefs, Codec<T> codec) {
        this.prefs = prefs;
        this.items = new SparseArray<>();
        this.codec = codec;

        loadIndex();
    }

    /**
     * Get the next free id
     *
     * @return lowest non-used id
     */
    private int nextFreeId() {
        /*
         * Scans the sparse array keys, which are kept in ascending
         * order, and returns the first hole in the id sequence.
         */
        int valueCursor = 0;
        // Example: keys 0, 1, 3 give 2; keys 1, 2 give 0; no keys give 0.
        int idx = 0;

        while (idx < items.size()) {
            int i = items.keyAt(idx);

            if (valueCursor < i) {
                // sparse list is ordered
                // so the next free id is the current hole index
                break;
            }

            // id already taken, retry in next iteration
            valueCursor = i + 1;
            idx += 1;
        }

        return valueCursor;
    }

    /**
     * Decode item string into typed instance
     *
     * @param itemString encoded typed instance
     * @return decoded instance or null
     */
    private T decodeItem(String itemString) {
        // Limit -1 keeps trailing empty fields, so the codecs' token-count checks still hold when
        // the last field is empty.
        String[] segments = UNESCAPED_SEPARATOR_PATTERN.split(itemString, -1);

        for (int i = 0; i < segments.length; i++) {
            segments[i] = unescape(segments[i]);
        }

        return codec.decode(segments);
    }

    /**
     * Escape separator inside string
     *
     * @param item string
     * @return escaped value
     */
    private String escape(String item) {
        // escape | inside encoded string
        return SEPARATOR_PATTERN.matcher(item).replaceAll("\\\\" + "|");
    }

    /**
     * Restore item from index
     *
     * @param index item id
     * @return item was loaded with success
     */
    private boolean loadItem(String index) {
        try {
            // A missing key gives an empty string, which every codec rejects, so the item counts
            // as unloadable.
            String itemString = prefs.getString(index, "");
            T item = decodeItem(itemString);

            if (item != null) {
                int id = codec.idOf(item);

                items.put(id, item);

                return true;
            }
        } catch (Throwable ignore) {
        }

        return false;
    }

    /**
     * Restore items indexes
     */
    private void loadIndex() {
        String idsString = prefs.getString("ids", "").trim();

        if (idsString.isEmpty()) {
            return;
        }

        boolean invalid = false;
        SharedPreferences.Editor editor = prefs.edit();

        // Without a limit, split drops trailing empty strings, so a trailing separator adds no
        // bogus id.
        for (String index : UNESCAPED_SEPARATOR_PATTERN.split(idsString)) {
            boolean loaded = loadItem(index);

            if (!loaded) {
                // The unreadable entry's key is removed, and the id list is rewritten from the
                // items that did load.
                invalid = true;
                editor.remove(index);
            }
        }

        if (invalid) {
            saveIndex(editor);
        }

        editor.apply();
    }

    /**
     * Encode item into preferences vector
     *
     * @param item typed instance
     * @return encoded instance string
     */
    private String encodeItem(T item) {
        String[] segments = codec.encode(item);
        // Expects at least one segment; every codec here starts with the format version.
        String result = escape(segments[0]);

        for (int i = 1; i < segments.length; i++) {
            result += "|" + escape(segments[i]);
        }

        return result;
    }

    /**
     * Restore separator inside encoded string
     *
     * @param item string
     * @return original value
     */
    private String unescape(String item) {
        // removes escape sequence for separator
        return ESCAPED_SEPARATOR_PATTERN.matcher(item).replaceAll("|");
    }

    /**
     * Store item indexes
     *
     * @param editor preferences editor
     */
    private void saveIndex(SharedPreferences.Editor editor) {
        final String key = "ids";

        if (items.size() == 0) {
            // no records register no value
            editor.remove(key);
        } else {
            // Ids are written in ascending key order, e.g. "0|2|5".
            String indexString = String.valueOf(items.keyAt(0));

            for (int i = 1; i < items.size(); i++) {
                indexString += "|" + items.keyAt(i);
            }

            editor.putString(key, indexString);
        }
    }

    public void copyAllTo(Collection<T> target) {
        for (int i = 0; i < items.size(); i++) {
            target.add(items.valueAt(i));
        }
    }

    public T getById(int id) {
        return items.get(id);
    }

    public T put(T item) {
        T next;

        // A negative id marks an unsaved item; it gets the lowest free id, and the codec returns a
        // new instance carrying it.
        if (codec.idOf(item) < 0) {
            int newId = nextFreeId();

            next = codec.withId(item, newId);
        } else {
            next = item;
        }

        int id = codec.idOf(next);
        // The id list is rewritten only for a new id; an update just overwrites the item's own
        // key.
        boolean isAdd = items.indexOfKey(id) < 0;
        SharedPreferences.Editor editor = prefs.edit();

        items.put(id, next);

        String itemString = encodeItem(next);

        editor.putString(String.valueOf(id), itemString);

        if (isAdd) {
            // insert new item into index
            saveIndex(editor);
        }

        editor.apply();

        return next;
    }

    public void remove(T info) {
        // instance removal is handled in terms of removeById
        removeById(codec.idOf(info));
    }

    public void removeById(int id) {
        items.remove(id);

        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(String.valueOf(id));
        // The id list is rewritten even when the id was not present.
        saveIndex(editor);
        editor.apply();
    }

    public int size() {
        return items.size();
    }

    /**
     * Maps items to and from string segments. decode returns null for data it does not recognise,
     * and withId returns an instance with the new id.
     */
    interface Codec<T> {
        T decode(String[] tokens);

        int idOf(T instance);

        String[] encode(T instance);

        T withId(T instance, int id);
    }
}
