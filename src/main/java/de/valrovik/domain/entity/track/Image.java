/*
 * Holds the raw bytes of an image, returning the same array reference it was given.
 */
package de.valrovik.domain.entity.track;

public class Image {
    private final byte[] data;

    public Image(Type pType, byte[] pData) {
        data = pData;
    }

    public byte[] getData() {
        return data;
    }

    public enum Type {
        JPEG, PNG, BMP, SVG
    }
}
