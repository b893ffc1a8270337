package ep;

import android.graphics.drawable.Drawable;

/**
 * The settings of a running blur (the copied blurview library's BlurViewFacade; its members keep
 * the library's minified names). Each returns the facade, so calls chain.
 */
public interface c_2 {

    /** Sets the blur algorithm. */
    c_2 b(a_2 algorithm);

    /** Turns blurring on or off. */
    c_2 c(boolean enabled);

    /** Sets the drawable drawn behind the root view before each blur. */
    c_2 d(Drawable frameClearDrawable);

    /** Turns blurring on each frame on or off. */
    c_2 e(boolean autoUpdate);

    /** Sets the blur radius. */
    c_2 h(float radius);
}
