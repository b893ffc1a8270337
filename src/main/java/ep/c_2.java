package ep;

import android.graphics.drawable.Drawable;

/**
 * The BlurView library's setup facade (BlurViewFacade, under the minified name the copied library
 * code uses): b sets the algorithm, c turns automatic updates on or off, d sets the background
 * drawn first, e tells whether the view moves relative to its root, h sets the radius.
 */
public interface c_2 {
    c_2 b(a_2 algorithm);

    c_2 c(boolean enabled);

    c_2 d(Drawable frameClearDrawable);

    c_2 e(boolean hasFixedTransformationMatrix);

    c_2 h(float radius);
}
