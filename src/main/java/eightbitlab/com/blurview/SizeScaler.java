package eightbitlab.com.blurview;

/**
 * Works out the downscaled bitmap size the blur is computed on: the view size divided by the
 * scale factor, with the width rounded up to a multiple of 64 for faster blurring.
 */
final class SizeScaler {

    private static final int ROUNDING_VALUE = 64;
    private final float scaleFactor;

    SizeScaler(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    Size scale(int width, int height) {
        int nonRoundedScaledWidth = (int) Math.ceil(width / scaleFactor);
        int roundedScaledWidth = nonRoundedScaledWidth % ROUNDING_VALUE == 0
                ? nonRoundedScaledWidth
                : nonRoundedScaledWidth - nonRoundedScaledWidth % ROUNDING_VALUE + ROUNDING_VALUE;
        float roundingScaleFactor = (float) width / roundedScaledWidth;
        int scaledHeight = (int) Math.ceil(height / roundingScaleFactor);
        return new Size(roundedScaledWidth, scaledHeight, roundingScaleFactor);
    }

    /** True when either side would scale down to nothing. */
    boolean isZeroSized(int width, int height) {
        return (int) Math.ceil(height / scaleFactor) == 0 || (int) Math.ceil(width / scaleFactor) == 0;
    }

    static class Size {
        final int width;
        final int height;
        final float scaleFactor;

        Size(int width, int height, float scaleFactor) {
            this.width = width;
            this.height = height;
            this.scaleFactor = scaleFactor;
        }
    }
}
