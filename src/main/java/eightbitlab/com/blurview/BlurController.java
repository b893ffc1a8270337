package eightbitlab.com.blurview;

import android.graphics.Canvas;

interface BlurController extends BlurViewFacade {
    void destroy();

    void updateBlurViewSize();

    /**
     * draw returns false to skip drawing into a blur canvas, as BlockingBlurController does.
     */
    boolean draw(Canvas canvas);
}
