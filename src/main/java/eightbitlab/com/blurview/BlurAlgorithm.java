package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/**
 * A blur the blur view runs on its downscaled bitmap (the copied blurview library's
 * BlurAlgorithm).
 */
public interface BlurAlgorithm {

    /** Blurs the bitmap with the radius; returns the blurred bitmap (may be the same object). */
    Bitmap blur(Bitmap bitmap, float blurRadius);

    /** Frees what the algorithm holds. */
    void destroy();

    /** Whether blur changes the given bitmap itself, so the canvas can stay bound to it. */
    boolean canModifyBitmap();

    /** The bitmap configuration the algorithm works on. */
    Bitmap.Config getSupportedBitmapConfig();
}
