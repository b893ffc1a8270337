package ep;

import android.graphics.Bitmap;

/**
 * A blur the blur view runs on its downscaled bitmap (the copied blurview library's
 * BlurAlgorithm; its members keep the library's minified names).
 */
public interface a_2 {

    /** Blurs the bitmap with the radius; returns the blurred bitmap (may be the same object). */
    Bitmap d(Bitmap bitmap, float blurRadius);

    /** Frees what the algorithm holds. */
    void a();

    /** Whether d changes the given bitmap itself, so the canvas can stay bound to it. */
    boolean c();

    /** The bitmap configuration the algorithm works on. */
    Bitmap.Config b();
}
