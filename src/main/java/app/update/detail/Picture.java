package app.update.detail;

/**
 * Simple container storing a binary image. The binary data is
 * stored as a byte array.
 */
public class Picture
{
    private final byte[] data;

    /**
     * Creates a new container with the provided data. The format
     * is not retained.
     * @param format the image format
     * @param data the raw image data
     */
    public Picture(Format format, byte[] data) {
        // The array is kept and returned without copying, so changes made to it by either side are
        // visible to the other.
        this.data = data;
    }

    /**
     * Returns the binary data of the image.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Only passed to the constructor and never stored, so a Picture cannot report its format.
     */
    public enum Format
    {
        JPEG, // image compressed according to the JPEG standard
        PNG,  // image compressed according to the PNG standard
        BMP,  // bitmap image
        SVG,  // vector image according to SVG standard
    }
}
