/*
 * Immutable RGBA color with channels split out of a packed int, plus helpers that derive new
 * colors by scaling each channel, moving toward white, or moving toward black.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class ColorModel {
    private final int red;
    private final int green;
    private final int blue;
    private final int alpha;

    public ColorModel(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Unpacks ARGB; for 0x80FF4000 this gives red 255, green 64, blue 0, alpha 128, and the mask
     * drops the sign bits that the shift copies in.
     */
    public ColorModel(int color) {
        this(
                (color >> 16) & 255,
                (color >> 8) & 255,
                color & 255,
                (color >> 24) & 255
        );
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Each channel is multiplied and truncated toward zero with no clamping, so factors above 1
     * can push values past 255.
     */
    public ColorModel getPercentColor(double redFactor, double greenFactor, double blueFactor, double alphaFactor) {
        return new ColorModel(
                (int)((double)red * redFactor),
                (int)((double)green * greenFactor),
                (int)((double)blue * blueFactor),
                (int)((double)alpha * alphaFactor)
        );
    }

    /**
     * Tint 0 keeps the color and 1 makes it white; red 100 with tint 0.5 gives 100 + 155 * 0.5 =
     * 177.5, truncated to 177.
     */
    public ColorModel getTintColor(double tint, double alphaFactor)
    {
        return new ColorModel(
                (int)((double)red + ((255.0D - (double)red) * tint)),
                (int)((double)green + ((255.0D - (double)green) * tint)),
                (int)((double)blue + ((255.0D - (double)blue) * tint)),
                (int)((double)alpha * alphaFactor)
        );
    }

    /**
     * Shade 0.25 scales channels by 0.75, so red 200 becomes 150; alpha is scaled separately by
     * alphaFactor.
     */
    public ColorModel getShadeColor(double shade, double alphaFactor) {
        double inverseShade = 1.0D - shade;

        return new ColorModel(
                (int)((double)red * inverseShade),
                (int)((double)green * inverseShade),
                (int)((double)blue * inverseShade),
                (int)((double)alpha * alphaFactor)
        );
    }
}
