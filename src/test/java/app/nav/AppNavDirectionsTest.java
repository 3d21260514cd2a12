package app.nav;

import de.valrovik.domain.entity.track.TrackEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppNavDirectionsTest {

    @Test
    public void trackInfoActionWithTheDefaultLoadButtonIsPrintedHashedAndCompared() {
        final TrackEntry track = new TrackEntry(2, "Elmrunde", 0, true);
        final AppNavDirections.ActionTrackinfo action = AppNavDirections.actionTrackinfo(track);

        assertTrue(action.toString(), action.toString().endsWith("loadButtonEnabled=true}"));
        assertEquals(AppNavDirections.actionTrackinfo(track).hashCode(), action.hashCode());
        assertEquals(AppNavDirections.actionTrackinfo(track), action);
    }
}
