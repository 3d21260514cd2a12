package app.update.entry;

/**
 * A payload specifies the source of a map entry,
 * available in one of the supported locations. If
 * known, the length of the entry in bytes is to be indicated
 * in {@link PayloadBuilder#setLength}.
 *
 * The time the entry was last modified, if known, can be
 * indicated using the {@link PayloadBuilder#setLastModified}
 * method.
 */
public class Payload
{
    public enum Origin
    {
        Asset,    // payload sits inside the APK asset folder
        File,     // payload is a standalone file on the device
        Network,  // payload is on an online server
    }

    private final Origin origin;
    private final String path;
    /**
     * The value -1 marks an unknown length or modification time, and the has... methods test for
     * it.
     */
    private final long length;
    private final long lastModified;

    private Payload(Origin origin, String path, long length, long lastModified) {
        this.origin = origin;
        this.path = path;
        this.length = length;
        this.lastModified = lastModified;
    }

    /**
     * Returns the time the entry was last modified, in milliseconds.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Returns the path of the entry.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the length of the entry in bytes.
     */
    public long getLength() {
        return length;
    }

    /**
     * Returns the origin of the entry.
     */
    public Origin getOrigin() { return origin; }

    /**
     * Checks whether the time of the last modification is known.
     */
    public boolean hasLastModified() {
        return lastModified != -1;
    }

    /**
     * Checks whether the length of the entry is known.
     */
    public boolean hasLength() {
        return length != -1;
    }

    /**
     * Origin and path are fixed when the builder is created. Length and modification time are
     * optional and default to unknown.
     */
    public static class PayloadBuilder
    {
        private final Origin origin;
        private final String path;
        private long length;
        private long lastModified;

        /**
         * Creates a new builder instance for payloads of the given
         * type and provided address.
         * @param origin the payload type
         * @param path the payload address
         */
        public PayloadBuilder(Origin origin, String path) {
            this.origin = origin;
            this.path = path;
            // Fields that are never set read back as unknown.
            length = -1;
            lastModified = -1;
        }

        /**
         * Creates and returns a new (immutable) Payload instance, with
         * the properties previously set via the builder.
         */
        public Payload build() {
            // Can be called repeatedly. Each Payload captures the builder values at the moment of
            // the call.
            return new Payload(origin, path, length, lastModified);
        }

        /**
         * Sets the time this payload was last modified, in milliseconds.
         * @param lastModified the payload modification time
         */
        public PayloadBuilder setLastModified(long lastModified) {
            // Zero and negative values are normalised to -1, so setLastModified(0) makes
            // hasLastModified return false.
            this.lastModified = (lastModified <= 0) ? -1 : lastModified;
            return this;
        }

        /**
         * Sets the length (in bytes) of this payload.
         * @param length the payload length
         */
        public PayloadBuilder setLength(long length)
        {
            // Zero counts as unknown, so an empty payload cannot be told apart from one of unknown
            // length. For example, setLength(0) gives getLength() == -1.
            this.length = (length <= 0) ? -1 : length;
            return this;
        }
    }
}
