package de.valrovik.lib.orientation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AngleSmootherTest {

    @Test
    public void readingsAroundSouthAreSmoothedAcrossTheWrapPoint() {
        final AngleSmoother smoother = new AngleSmoother();
        smoother.reset(180f);

        for (int i = 0; i < 50; i++) {
            smoother.update(i % 2 == 0 ? 178f : 182f);
            assertEquals(180f, smoother.getDegrees(), 0.5f);
        }
    }
}
