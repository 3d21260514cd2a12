/*
 * Smooths a stream of angles given in degrees by taking the circular mean of the last 25 samples,
 * treated as unit vectors, so values around the 0/360 seam average correctly. update either pushes
 * a sample and reads back the mean, or, on a jump of more than 60 degrees, refills the whole
 * buffer so the output follows at once. reset seeds the buffer directly, and getDegrees adds 360
 * to negative results.
 */
package de.valrovik.lib.orientation;

import java.util.Arrays;

public class AngleSmoother {

    private static final double MAX_STEP = Math.toRadians(60);
    private final SinCosBuffer buffer = new SinCosBuffer(25);
    private double angle;

    public AngleSmoother() {
        // The buffer starts as all zeros, and atan2(0, 0) is 0, so the initial angle is 0 degrees.
        this.angle = buffer.average();
    }

    private float wrapSigned(float degrees) {
        if (degrees > 180) {
            return degrees - 360;
        }
        return degrees;
    }


    private float wrapPositive(float degrees) {
        if (degrees < 0) {
            return degrees + 360;
        }
        return degrees;
    }

    public void update(float newDegrees) {
        double newRad = Math.toRadians(wrapSigned(newDegrees));
        // IEEEremainder folds the difference into the range -pi to pi. For example, a stored 10
        // degrees and a new 350 (wrapped to -10) differ by 20 degrees, not 340, so the sample is
        // averaged in.
        double newDiff = Math.abs(Math.IEEEremainder(newRad - angle, 2 * Math.PI));
        if (newDiff > MAX_STEP) {
            // A jump beyond 60 degrees throws away the history, so the filter does not lag behind
            // a real turn.
            buffer.fill(newRad);
        } else {
            buffer.push(newRad);
            newRad = buffer.average();
        }
        angle = newRad;
    }

    public float getDegrees() {
        return wrapPositive((float) Math.toDegrees(angle));
    }

    public void reset(float newDegrees) {
        double newRad = Math.toRadians(wrapSigned(newDegrees));
        buffer.fill(newRad);
        this.angle = newRad;
    }


    private static class SinCosBuffer {
        private final double[] cos;
        private final double[] sin;
        private final int size;
        private int index;

        public SinCosBuffer(int size) {
            this.size = size;
            this.cos = new double[size];
            this.sin = new double[size];
            index = size - 1;
        }

        public void push(double angle) {
            cos[index] = Math.cos(angle);
            sin[index] = Math.sin(angle);
            // The write index walks downward and wraps from 0 to size-1. Because average sums
            // every slot, the order of the slots does not matter.
            index = index == 0 ? size - 1 : index - 1;
        }

        public double average() {
            double sumCos = 0;
            double sumSin = 0;
            for (int i = 0; i < size; i++) {
                sumCos += cos[i];
                sumSin += sin[i];
            }

            return Math.atan2(sumSin, sumCos);
        }

        public void fill(double angle) {
            Arrays.fill(cos, Math.cos(angle));
            Arrays.fill(sin, Math.sin(angle));
        }
    }
}
