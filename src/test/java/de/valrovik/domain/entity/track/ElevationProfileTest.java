package de.valrovik.domain.entity.track;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ElevationProfileTest {

    @Test
    public void aProfileHoldsTheAddedPointsOnlyWhateverTheCapacity() {
        final ElevationProfile profile = new ElevationProfile.Builder(5).add(0f, 120f).add(1500f, 140f).build();

        assertEquals(2, profile.size());
        assertEquals(1500f, profile.getTotalDistance(), 0f);
    }
}
