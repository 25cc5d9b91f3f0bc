/*
 * Accumulates pixel colours for one block face and yields an average colour and a texture
 * deviation. add keeps running sums of linear RGB for the average, and of Oklab components and
 * their squares for the variance, so no pixels are stored. Both results throw until at least one
 * pixel has been added.
 */
package pribevo.ots.core.block;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.ColorOklab;

public final class FaceColourAccumulator {
    public static final float CHROMA_WEIGHT = 3.0f;

    private double sumRed;
    private double sumGreen;
    private double sumBlue;
    private double sumLightness;
    private double sumA;
    private double sumB;
    private double sumLightnessSquared;
    private double sumASquared;
    private double sumBSquared;
    private int count;

    public void add(float red, float green, float blue) {
        sumRed += red;
        sumGreen += green;
        sumBlue += blue;

        float[] lab = ColorOklab.fromLinear(red, green, blue);
        sumLightness += lab[0];
        sumA += lab[1];
        sumB += lab[2];
        sumLightnessSquared += (double) lab[0] * lab[0];
        sumASquared += (double) lab[1] * lab[1];
        sumBSquared += (double) lab[2] * lab[2];
        count++;
    }

    public int count() {
        return count;
    }

    public int averageColour() {
        requireSamples();
        // Averaging happens in linear RGB, before packing.
        return ColorLinear.pack((float) (sumRed / count), (float) (sumGreen / count), (float) (sumBlue / count));
    }

    public float deviation() {
        requireSamples();
        // Example: two pixels with L 0.4 and 0.6 and equal a and b give an L variance of 0.26 -
        // 0.25 = 0.01, so the deviation is 0.1; chroma variance counts three times.
        double variance = variance(sumLightness, sumLightnessSquared)
                + CHROMA_WEIGHT * (variance(sumA, sumASquared) + variance(sumB, sumBSquared));
        return (float) Math.sqrt(variance);
    }

    private double variance(double sum, double sumOfSquares) {
        double mean = sum / count;
        // E[x²] minus the squared mean can round slightly below zero, so it is clamped.
        return Math.max(0, sumOfSquares / count - mean * mean);
    }

    private void requireSamples() {
        if (count == 0) {
            throw new IllegalStateException("No pixels were accumulated; callers must check count() first.");
        }
    }
}
