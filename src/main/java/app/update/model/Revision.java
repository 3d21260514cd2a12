package app.update.model;

/**
 * Entry carrying an integer value.
 */
public class Revision
{
    private final int value;

    /**
     * Creates a new entry with the provided value. The id is not retained.
     * @param value the entry value
     * @param id the entry key
     */
    public Revision(int value, String id) {
        // The id is discarded. With no equals override, revisions compare by identity even when
        // their values match.
        this.value = value;
    }

    /**
     * Returns the value associated to this entry.
     */
    public int getValue() {
        return value;
    }
}
