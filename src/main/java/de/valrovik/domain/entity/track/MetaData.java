/*
 * Carries optional summary values for a track: length, total altitude gain and an icon. Each stays
 * null unless its builder setter is called. Builder gathers values through chained setters, and
 * build hands itself to the private constructor, which copies the values MetaData keeps.
 */
package de.valrovik.domain.entity.track;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private Double length = null;
    private Double totalAltitudeGain = null;
    private Image icon = null;

    private MetaData(final Builder pBuilder) {
        // duration, road types and difficulty are read but not kept
        Double duration = pBuilder.duration;
        Double movingDuration = pBuilder.movingDuration;
        length = pBuilder.length;
        totalAltitudeGain = pBuilder.totalAltitudeGain;
        final Map<String, Integer> roadTypes = pBuilder.roadTypes;
        if (!roadTypes.isEmpty()) {
        }
        Integer difficulty = pBuilder.difficulty;
        icon = pBuilder.icon;
    }

    public Image getIcon() {
        return icon;
    }

    /**
     * This unboxes the stored Double, so calling it while hasLength is false throws a
     * NullPointerException.
     */
    public double getLength() {
        return length;
    }

    /**
     * As with getLength, check hasTotalAltitudeGain first, because a null value fails on unboxing.
     */
    public double getTotalAltitudeGain() {
        return totalAltitudeGain;
    }

    public boolean hasIcon() {
        return icon != null;
    }

    public boolean hasLength() {
        return length != null;
    }

    public boolean hasTotalAltitudeGain() {
        return totalAltitudeGain != null;
    }

    public static class Builder {
        private final Map<String, Integer> roadTypes;
        private Double duration;
        private Double movingDuration;
        private Double length;
        private Double totalAltitudeGain;
        private Integer difficulty;
        private Image icon;

        /**
         * Each optional value starts as null so the has checks on MetaData can tell set values
         * from unset ones.
         */
        public Builder() {
            duration = null;
            movingDuration = null;
            length = null;
            totalAltitudeGain = null;
            roadTypes = new HashMap<>();
            difficulty = null;
            icon = null;
        }

        public MetaData build() {
            return new MetaData(this);
        }

        public Builder withDifficulty(int pDifficulty) {
            difficulty = pDifficulty;

            return this;
        }

        /**
         * The single-argument form sets the moving duration to 0 instead of leaving it null.
         */
        public Builder withDuration(double pDuration) {
            duration = pDuration;
            movingDuration = 0.0;

            return this;
        }

        public Builder withDuration(double pDuration, double pMovingDuration) {
            duration = pDuration;
            movingDuration = pMovingDuration;

            return this;
        }

        public Builder withIcon(Image pIcon) {
            icon = pIcon;

            return this;
        }

        public Builder withLength(double pLength) {
            length = pLength;

            return this;
        }

        /**
         * Repeating a road type name replaces its earlier percentage in the map.
         */
        public Builder withRoadType(String pName, int pPercent) {
            roadTypes.put(pName, pPercent);

            return this;
        }

        public Builder withTotalAltitudeGain(double pTotalAltitudeGain) {
            totalAltitudeGain = pTotalAltitudeGain;

            return this;
        }
    }
}
