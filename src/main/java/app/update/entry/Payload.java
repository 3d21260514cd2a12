package app.update.entry;

/**
 * A payload specifies the source of a map entry,
 * available in one of the supported locations. If
 * known, the exact size of the entry is to be indicated
 * in {@link PayloadBuilder#setSize}.
 *
 * For payloads stored in a combined file, the offset of
 * the payload within that file can be indicated using
 * the {@link PayloadBuilder#setOffset} method.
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
    private final long offset;
    private final long size;

    private Payload(Origin origin, String path, long offset, long size) {
        this.origin = origin;
        this.path = path;
        this.offset = offset;
        this.size = size;
    }

    /**
     * Returns the size of the entry in bytes.
     */
    public long getSize() {
        return size;
    }

    /**
     * Returns the path of the entry.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the byte offset of the entry in its file.
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Returns the origin of the entry.
     */
    public Origin getOrigin() { return origin; }

    /**
     * Checks whether the size of the entry is known.
     */
    public boolean hasSize() {
        return size != -1;
    }

    /**
     * Checks whether the entry is set at a given offset.
     */
    public boolean hasOffset() {
        return offset != -1;
    }

    public static class PayloadBuilder
    {
        private final Origin origin;
        private final String path;
        private long offset;
        private long size;

        /**
         * Creates a new builder instance for payloads of the given
         * type and provided address.
         * @param origin the payload type
         * @param path the payload address
         */
        public PayloadBuilder(Origin origin, String path) {
            this.origin = origin;
            this.path = path;
            offset = -1;
            size = -1;
        }

        /**
         * Creates and returns a new (immutable) Payload instance, with
         * the properties previously set via the builder.
         */
        public Payload build() {
            return new Payload(origin, path, offset, size);
        }

        /**
         * Sets the size (in bytes) associated to this payload.
         * @param size the payload size
         */
        public PayloadBuilder setSize(long size) {
            this.size = (size <= 0) ? -1 : size;
            return this;
        }

        /**
         * Sets the offset (in bytes) of this payload in its container file.
         * @param offset the payload offset
         */
        public PayloadBuilder setOffset(long offset)
        {
            this.offset = (offset <= 0) ? -1 : offset;
            return this;
        }
    }
}
