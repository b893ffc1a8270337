package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/**
 * Doesn't do any blurring; returns the bitmap unchanged.
 */

class c_2 implements ep.a_2 {


    @Override
    public Bitmap d(Bitmap bitmap, float blurRadius) {
        return bitmap;
    }

    @Override
    public void a() {
        // Do nothing.
    }

    @Override
    public boolean c() {
        // True because d returns the same bitmap, so a_2 keeps its canvas bound as is.
        return true;
    }

    @Override
    public Bitmap.Config b() {
        return Bitmap.Config.ARGB_8888;
    }
}
