/*
 * Stores an elevation profile as parallel arrays holding one distance and one elevation per point,
 * plus the lowest and highest elevation. The Builder collects points in order and updates min and
 * max as it goes. build trims both arrays to the number of points actually added.
 */
package de.valrovik.domain.entity.track;

import java.util.Arrays;

public class ElevationProfile {
    private final float[] distances;
    private final float[] elevations;
    private final float minElevation;
    private final float maxElevation;

    private ElevationProfile(final Builder pBuilder) {
        distances = Arrays.copyOf(pBuilder.distances, pBuilder.pointCount);
        elevations = Arrays.copyOf(pBuilder.elevations, pBuilder.pointCount);
        minElevation = pBuilder.minElevation;
        maxElevation = pBuilder.maxElevation;
    }

    public float getElevation(final int pIdx) {
        return elevations[pIdx];
    }

    public float getDistance(final int pIdx) {
        return distances[pIdx];
    }

    public float getMaxElevation() {
        return maxElevation;
    }

    public float getMinElevation() {
        return minElevation;
    }

    public float getTotalDistance() {
        // The last distance is taken as the total, which relies on points being added in order of
        // increasing distance.
        return isEmpty() ? 0.0F : distances[distances.length - 1];
    }

    public boolean isEmpty() {
        return distances.length == 0;
    }

    public int size() {
        return distances.length;
    }

    public static class Builder {
        private float[] distances;
        private float[] elevations;
        private float minElevation;
        private float maxElevation;
        private int pointCount;

        public Builder(final int pCapacity) {
            distances = new float[pCapacity];
            elevations = new float[pCapacity];
            minElevation = 0.0F;
            maxElevation = 0.0F;
            pointCount = 0;
        }

        public Builder add(final float pDistance, final float pElevation) {
            // Once capacity is used up, each array grows by exactly one slot. Every add past the
            // initial capacity therefore copies both arrays.
            if (pointCount >= distances.length) {
                distances = Arrays.copyOf(distances, pointCount + 1);
                elevations = Arrays.copyOf(elevations, pointCount + 1);
            }

            distances[pointCount] = pDistance;
            elevations[pointCount] = pElevation;

            // The first point sets both extremes, and an empty profile keeps both at 0. For
            // elevations 120, 95 and 140, min ends at 95 and max at 140.
            if (pointCount == 0) {
                minElevation = pElevation;
                maxElevation = pElevation;
            } else {
                minElevation = Math.min(minElevation, pElevation);
                maxElevation = Math.max(maxElevation, pElevation);
            }

            ++pointCount;

            return this;
        }

        public ElevationProfile build() {
            return new ElevationProfile(this);
        }
    }
}
