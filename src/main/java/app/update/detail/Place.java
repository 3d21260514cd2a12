package app.update.detail;

import de.valrovik.domain.entity.pos.Coord;

/**
 * Immutable object defining a point-of-interest, that can be shown
 * on the screen. Places are created using a {@link PlaceBuilder}.
 *
 * Fields include the place location, rank, title, optional image,
 * optional web link, and a set of attributes, formatted as a
 * simple set of key-value pairs.
 */
public class Place
{
    private final Coord location;
    private final int rank;
    private final String title;
    private final String url;
    private final Picture image;
    private final Attributes attributes;

    /**
     * All builder fields are copied here, so setter calls made on the builder after build() do not
     * affect this instance.
     */
    private Place(PlaceBuilder builder) {
        location = builder.location;
        rank = builder.rank;
        title = builder.title;
        url = builder.url;
        image = builder.image;
        // A null attributes value becomes an empty set, so getAttributes never returns null. The
        // url and image fields may stay null, which is what hasUrl and hasImage test.
        attributes = builder.attributes == null ? new Attributes() : builder.attributes;
    }

    /**
     * Returns the rank of the place.
     */
    public int getRank() {
        return rank;
    }

    /**
     * Returns the title of the place.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the map location of the place.
     */
    public Coord getLocation() {
        return location;
    }

    /**
     * Returns the image associated to the place, or null
     * if no image has been associated.
     */
    public Picture getImage() {
        return image;
    }

    /**
     * Returns the attributes associated with the place.
     */
    public Attributes getAttributes() { return attributes; }

    /**
     * Returns the URL associated with the place or null
     * if no URL has been set.
     */
    public String getUrl() { return url; }

    /**
     * Checks whether the Place has an image.
     */
    public boolean hasImage() {
        return image != null;
    }

    /**
     * Checks whether the Place has an URL.
     */
    public boolean hasUrl() { return url != null; }

    /**
     * Builder for {@link Place} instances. This helper class
     * allows to conveniently construct immutable instances,
     * without having to use constructors with a long list
     * of optional parameters.
     */
    public static class PlaceBuilder
    {
        private final Coord location;
        private final int rank;
        private final String title;
        private String url;
        private Picture image;
        private Attributes attributes;

        /**
         * Location, rank and title are fixed at construction and cannot be changed later. None of
         * them is checked for null.
         */
        public PlaceBuilder(Coord location, int rank, String title) {
            this.location = location;
            this.rank = rank;
            this.title = title;
        }

        /**
         * Builds a new immutable instance using the
         * properties previously set with the builder.
         */
        public Place build() {
            // Each call creates a separate Place from the current builder state, so the builder
            // can be reused.
            return new Place(this);
        }

        /**
         * Records the image associated to the place.
         * @param image the place picture
         */
        public PlaceBuilder setImage(Picture image) {
            // Passing null leaves the place without an image, and hasImage then returns false.
            this.image = image;
            return this;
        }

        /**
         * Records the attributes contained in this entry.
         * @param attributes the place attributes
         */
        public PlaceBuilder setAttributes(Attributes attributes) {
            // Passing null falls back to an empty Attributes instance at build time.
            this.attributes = attributes;
            return this;
        }

        /**
         * Records the url contained in this entry.
         * @param url the place url
         */
        public PlaceBuilder setUrl(String url) {
            // Passing null makes hasUrl false. An empty string still counts as a URL being
            // present.
            this.url = url;
            return this;
        }
    }
}
