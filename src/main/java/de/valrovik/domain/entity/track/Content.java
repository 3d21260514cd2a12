/*
 * Holds the descriptive content of a track: an optional description with a visibility flag, named
 * images and an optional elevation profile. Instances come only from Builder. It starts with no
 * description, the visibility flag set to true, no profile and an empty image map. Its setters
 * chain, and build copies the builder's current fields into a new Content.
 */
package de.valrovik.domain.entity.track;

import java.util.HashMap;
import java.util.Map;

public class Content {
    private final String description;
    private final boolean descriptionVisible;
    private final Map<String, Image> images;
    private final ElevationProfile elevationProfile;

    private Content(final Builder pBuilder) {
        final String name = pBuilder.name;
        description = pBuilder.description;
        descriptionVisible = pBuilder.descriptionVisible;
        // The builder's map reference is kept, not copied, so images added to the same builder
        // after build also appear here.
        images = pBuilder.images;
        elevationProfile = pBuilder.elevationProfile;
    }

    public String getDescription() {
        return description;
    }

    public ElevationProfile getElevationProfile() {
        return elevationProfile;
    }

    public Image getImage(final String pName) {
        return images.get(pName);
    }

    public boolean hasDescription() {
        return description != null;
    }

    public boolean hasElevationProfile() {
        return elevationProfile != null;
    }

    /**
     * Names match exactly as passed to withImage. Adding the same name again replaces the earlier
     * image.
     */
    public boolean hasImage(final String pName) {
        return images.containsKey(pName);
    }

    public boolean isDescriptionVisible() {
        return descriptionVisible;
    }

    public static class Builder {
        private final String name;
        private final Map<String, Image> images;
        private String description;
        private boolean descriptionVisible;
        private ElevationProfile elevationProfile;

        public Builder(final String pName) {
            name = pName;
            description = null;
            descriptionVisible = true;
            images = new HashMap<>();
            elevationProfile = null;
        }

        public Content build() {
            return new Content(this);
        }

        public Builder withDescription(String pDescription, boolean pVisible) {
            description = pDescription;
            descriptionVisible = pVisible;

            return this;
        }

        public Builder withElevationProfile(ElevationProfile pElevationProfile) {
            elevationProfile = pElevationProfile;

            return this;
        }

        public Builder withImage(String pName, Image pImage) {
            images.put(pName, pImage);

            return this;
        }
    }
}
