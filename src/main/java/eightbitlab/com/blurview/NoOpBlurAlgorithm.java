package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/**
 * Doesn't do any blurring; returns the bitmap unchanged.
 */

class NoOpBlurAlgorithm implements BlurAlgorithm {


    @Override
    public Bitmap blur(Bitmap bitmap, float blurRadius) {
        return bitmap;
    }

    @Override
    public void destroy() {
        // Do nothing.
    }

    @Override
    public boolean canModifyBitmap() {
        // True because blur returns the same bitmap, so BlockingBlurController keeps its canvas bound as is.
        return true;
    }

    @Override
    public Bitmap.Config getSupportedBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }
}
