package de.valrovik.lib.nmea;

import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NmeaLocationTrackerTest {

    private final List<Location> fixes = new ArrayList<>();

    private NmeaLocationTracker tracker() {
        final NmeaLocationTracker tracker = new NmeaLocationTracker(RuntimeEnvironment.getApplication());
        tracker.addListener(fixes::add);
        return tracker;
    }

    @Test
    public void ggaFixIsEmittedInDecimalDegrees() {
        tracker().onNmeaReceived(0L, "$GNGGA,101501.00,5208.4156,N,01057.9462,E,1,08,1.2,110.5,M,46.9,M,,*4A");

        assertEquals(1, fixes.size());
        assertEquals(52.14026, fixes.get(0).getLatitude(), 1e-5);
        assertEquals(10.96577, fixes.get(0).getLongitude(), 1e-5);
        assertEquals(110.5, fixes.get(0).getAltitude(), 1e-9);
    }

    @Test
    public void climbingBetweenTwoFixesGivesAPositiveVerticalSpeed() {
        final NmeaLocationTracker tracker = tracker();
        tracker.onNmeaReceived(0L, "$GNGGA,101501.00,5208.4156,N,01057.9462,E,1,08,1.2,110.5,M,46.9,M,,*4A");
        tracker.onNmeaReceived(0L, "$GNGGA,101502.00,5208.4156,N,01057.9462,E,1,08,1.2,112.5,M,46.9,M,,*4A");

        assertEquals(2f, NmeaLocationTracker.getVerticalSpeed(fixes.get(1)), 1e-4f);
    }

    @Test
    public void sentencesWithoutFixOrWithFewSatellitesOrBadHdopAreIgnored() {
        final NmeaLocationTracker tracker = tracker();
        tracker.onNmeaReceived(0L, "$GNGGA,101501.00,5208.4156,N,01057.9462,E,0,08,1.2,110.5,M,46.9,M,,*4A");
        tracker.onNmeaReceived(0L, "$GNGGA,101502.00,5208.4156,N,01057.9462,E,1,02,1.2,110.5,M,46.9,M,,*4A");
        tracker.onNmeaReceived(0L, "$GNGNS,101503.00,5208.4156,N,01057.9462,E,NN,08,1.2,110.5,46.9,,*4A");
        tracker.onNmeaReceived(0L, "$GNGGA,101504.00,5208.4156,N,01057.9462,E,1,08,55.0,110.5,M,46.9,M,,*4A");

        assertTrue(fixes.isEmpty());
    }
}
