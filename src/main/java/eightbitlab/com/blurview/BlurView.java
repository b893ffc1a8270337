package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A view that shows the content behind it blurred. It draws nothing special until setupWith
 * names the root view whose content it blurs.
 */
public class BlurView extends FrameLayout {

    private BlurController blurController = new NoOpController();
    private int overlayColor = Color.TRANSPARENT;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        boolean shouldDraw = blurController.draw(canvas);
        if (shouldDraw) {
            super.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        blurController.updateBlurViewSize();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        blurController.setBlurAutoUpdate(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isHardwareAccelerated()) {
            return;
        }
        blurController.setBlurAutoUpdate(true);
    }

    /**
     * Starts blurring the content of rootView behind this view; returns the setup facade.
     */
    public BlurViewFacade setupWith(ViewGroup rootView) {
        blurController.destroy();
        blurController = new BlockingBlurController(this, rootView, overlayColor);
        return blurController;
    }

    public BlurViewFacade setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        return blurController;
    }
}
