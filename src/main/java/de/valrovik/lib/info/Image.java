package de.valrovik.lib.info;

/**
 * An image as a byte array.
 */
public class Image {

    /**
     * The image formats.
     */
    public enum Type {
        JPEG, PNG, BMP, SVG
    }

    private final Type type;
    private final byte[] data;

    /**
     * Creates a new instance.
     *
     * @param type the type; may be <code>null</code>
     * @param data the data; may be <code>null</code>
     */
    public Image(Type type, byte[] data) {
        this.type = type;
        // The array is kept as passed, not copied, so later changes by the caller show through
        // getData.
        this.data = data;
    }

    /**
     * Returns the data.
     *
     * @return the data; may be <code>null</code>
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Returns the type.
     *
     * @return the type; may be <code>null</code>
     */
    public Type getType() {
        return type;
    }

}
