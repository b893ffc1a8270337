package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

/**
 * The settings of a running blur (the copied blurview library's BlurViewFacade). Each returns
 * the facade, so calls chain.
 */
public interface BlurViewFacade {

    /** Sets the blur algorithm. */
    BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm);

    /** Turns blurring before each frame on or off. */
    BlurViewFacade setBlurAutoUpdate(boolean enabled);

    /** Sets the drawable drawn behind the root view before each blur. */
    BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable);

    /** When true, the canvas is aligned once on setup instead of before every draw. */
    BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix);

    /** Sets the blur radius. */
    BlurViewFacade setBlurRadius(float radius);
}
