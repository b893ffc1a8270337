package util.image;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import resizing.ResizeOptions;

/**
 * Utility class for calculating bitmap sampling and scaling parameters.
 *
 */
public abstract class BitmapSizing {

    /**
     * Square upper bound for decoded bitmap dimensions, read once at class load and never below
     * 2048 per side.
     */
    private static ImageSize maxTextureSize;

    static {
        int[] maxTextureSizeValue = new int[1];
        // The query writes into element 0; if nothing is written it stays 0 and the 2048 floor
        // below applies.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSizeValue, 0);

        int size;
        if (maxTextureSizeValue[0] > 2048) {
            size = maxTextureSizeValue[0];
        } else {
            size = 2048;
        }

        maxTextureSize = new ImageSize(size, size);
    }

    /**
     * Calculates the sample size for decoding an image of the source size into the target size,
     * limited by the maximum texture size.
     */
    public static int calculateInSampleSize(ImageSize sourceSize, ImageSize targetSize, ViewScaleType scaleMode, boolean hasAlpha) {
        // Target width and height are integer divisors below, so both must be nonzero. The result
        // is at least 1 and fitSampleSize then raises it until the decode fits maxTextureSize.
        final int sourceWidth = sourceSize.getWidth();
        final int sourceHeight = sourceSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();
        int inSampleSize = 1;

        switch (scaleMode) {
            case CROP: {
                if (hasAlpha) {
                    // Step in powers of 2
                    int halfWidth = sourceWidth / 2;
                    int halfHeight = sourceHeight / 2;
                    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                    // height and width larger than the requested height and width.
                    while ((halfWidth / inSampleSize) > targetWidth && (halfHeight / inSampleSize) > targetHeight) {
                        inSampleSize *= 2;
                    }
                } else {
                    // Any integer factor is allowed here. The smaller ratio keeps both sides at or
                    // above the target: 4000x3000 to 500x500 gives min(8, 6) = 6.
                    inSampleSize = Math.min(sourceWidth / targetWidth, sourceHeight / targetHeight);
                }
                break;
            }
            case FIT_INSIDE: {
                if (hasAlpha) {
                    // Step in powers of 2
                    int halfWidth = sourceWidth / 2;
                    int halfHeight = sourceHeight / 2;
                    // The same example also stops at 4 here, since both halves are then no longer
                    // above the target.
                    while (halfWidth / inSampleSize > targetWidth || halfHeight / inSampleSize > targetHeight) {
                        inSampleSize *= 2;
                    }
                } else {
                    // The larger ratio fits the decode inside the target: max(8, 6) = 8 gives
                    // 500x375.
                    inSampleSize = Math.max(sourceWidth / targetWidth, sourceHeight / targetHeight);
                }
                break;
            }
        }

        // Integer division yields 0 when the source is smaller than the target.
        inSampleSize = inSampleSize < 1 ? 1 : inSampleSize;

        return fitSampleSize(sourceWidth, sourceHeight, inSampleSize, hasAlpha);
    }

    /**
     * Returns the factor to apply after decoding, or 1 to keep the size. Example: FIT_INSIDE with
     * 1000x750 into 500x500 gives ratios 2 and 1.5, a 500x375 destination and a scale of 0.5.
     */
    public static float calculateScale(ImageSize sourceSize, ImageSize targetSize, ViewScaleType scaleMode, boolean hasAlpha) {
        final int srcWidth = sourceSize.getWidth();
        final int srcHeight = sourceSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();
        int destWidth = 0;
        int destHeight = 0;

        float widthScale = (float) srcWidth / targetWidth;
        float heightScale = (float) srcHeight / targetHeight;

        if ((scaleMode == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) ||
                (scaleMode == ViewScaleType.CROP && widthScale < heightScale)) {
            destWidth = targetWidth;
            destHeight = (int) (srcHeight / widthScale);
        } else {
            destWidth = (int) (srcWidth / heightScale);
            destHeight = targetHeight;
        }

        float scale = 1;
        // Without alpha, only a shrink in both dimensions is applied. With alpha, any change in
        // both is applied, including enlargement.
        if ((!hasAlpha && destWidth < srcWidth && destHeight < srcHeight) ||
                (hasAlpha && destWidth != srcWidth && destHeight != srcHeight)) {
            scale = (float) destWidth / srcWidth;
        }
        return scale;
    }

    public static int calculateMaxSampleSize(ImageSize sourceSize) {
        final int sourceWidth = sourceSize.getWidth();
        final int sourceHeight = sourceSize.getHeight();
        final int maxWidth = maxTextureSize.getWidth();
        final int maxHeight = maxTextureSize.getHeight();

        int inSampleSize = 1;
        // Example with a 4096 limit: 5000x3000 gives ceil(1.22) = 2 and ceil(0.73) = 1, so 2. The
        // result need not be a power of 2.
        int widthRatio = (int) Math.ceil((float) sourceWidth / (float) maxWidth);
        int heightRatio = (int) Math.ceil((float) sourceHeight / (float) maxHeight);
        inSampleSize = Math.max(widthRatio, heightRatio);

        return inSampleSize;
    }

    private static int fitSampleSize(int sourceWidth, int sourceHeight, int inSampleSize, boolean hasAlpha) {
        final int maxWidth = maxTextureSize.getWidth();
        final int maxHeight = maxTextureSize.getHeight();

        while (sourceWidth / inSampleSize > maxWidth || sourceHeight / inSampleSize > maxHeight) {
            if (hasAlpha) {
                inSampleSize *= 2;
            } else {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Resolve the final {@link ImageSize} to use when processing a specific Image. Since {@link ResizeOptions} can be
     * provided that only define a width or height, there might be the need to infer the rest of the options based on
     * the size of the image.
     *
     * @param resizeOptions {@link ResizeOptions} to use.
     * @param sourceSize {@link ImageSize} of the source image, used where the options give no value.
     *
     * @return {@link ImageSize} to use when processing a image.
     */
    public static ImageSize resolveTargetSize(ResizeOptions resizeOptions, ImageSize sourceSize) {
        // A width or height of zero or less is taken from the source image.
        int width = (resizeOptions.getWidth() <= 0) ? sourceSize.getWidth() : resizeOptions.getWidth();
        int height = (resizeOptions.getHeight() <= 0) ? sourceSize.getHeight() : resizeOptions.getHeight();
        return new ImageSize(width, height);
    }
}
