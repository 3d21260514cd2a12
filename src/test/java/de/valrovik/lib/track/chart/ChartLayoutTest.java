package de.valrovik.lib.track.chart;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChartLayoutTest {

    @Test
    public void snappingDownABelowSeaLevelValueGivesTheIntervalBelowIt() {
        final ChartLayout layout = new ChartLayout(4f, 3f, 4f);

        assertEquals(-200f, layout.snapDown(-170f, new Style.Builder().build()), 0f);
    }
}
