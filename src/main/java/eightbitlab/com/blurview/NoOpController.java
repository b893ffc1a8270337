package eightbitlab.com.blurview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Every setter returns this without storing anything, and draw always returns true, so drawing goes
 * ahead without blur.
 */
class NoOpController implements BlurController {

    @Override
    public void destroy() {
    }

    @Override
    public BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm) {
        return this;
    }

    @Override
    public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
        return this;
    }

    @Override
    public BlurViewFacade setFrameClearDrawable(Drawable windowBackground) {
        return this;
    }

    @Override
    public BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        return this;
    }

    @Override
    public void updateBlurViewSize() {

    }

    @Override
    public boolean draw(Canvas canvas) {
        return true;
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        return this;
    }
}
