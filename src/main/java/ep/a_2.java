package ep;

import android.graphics.Bitmap;

/**
 * The blur algorithm of the BlurView library (which no registry serves), under the minified name
 * the copied library code uses: d blurs a bitmap by a radius, a releases resources, c tells
 * whether the input bitmap is modified in place, b gives the bitmap config it needs.
 */
public interface a_2 {
    Bitmap d(Bitmap bitmap, float blurRadius);

    void a();

    boolean c();

    Bitmap.Config b();
}
