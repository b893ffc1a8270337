package eightbitlab.com.blurview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Blurring implementation. Responsible for measuring, scaling down root View,
 * and managing the provided blur algorithm.
 */
final class BlockingBlurController implements BlurController {
    // blur radius
    private float blurRadius = 16.0F;

    // downscaled bitmap holding the blurred content
    private Bitmap internalBitmap;
    // on-screen locations of the root view and the blur view
    private final int[] rootLocation = new int[2];
    private final int[] blurViewLocation = new int[2];
    // view drawn behind the blur view
    private final ViewGroup rootView;
    // canvas drawing into the bitmap
    private BlurViewCanvas internalCanvas;
    // overlay color, 0 for none
    private int overlayColor;
    // blur algorithm
    private BlurAlgorithm blurAlgorithm;
    /**
     * Its result for the view size gives the bitmap size and the factor roundingScaleFactor.
     */
    private final SizeScaler sizeScaler = new SizeScaler(8.0F);
    // factor the bitmap was scaled down by
    private float roundingScaleFactor = 1;
    // drawn before the root view; the bitmap is cleared instead when null
    private Drawable frameClearDrawable;
    // true once bitmap and canvas exist
    private boolean initialized;
    /**
     * Returning true lets the frame continue; while attached, the blur is redrawn before every
     * frame.
     */
    private final ViewTreeObserver.OnPreDrawListener drawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            updateBlur();
            return true;
        }
    };
    private boolean blurEnabled = true;
    // when true the canvas is aligned once on setup instead of before every draw
    private boolean hasFixedTransformationMatrix;
    final View blurView;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    BlockingBlurController(View blurView, ViewGroup rootView, int overlayColor) {
        this.rootView = rootView;
        this.blurView = blurView;
        this.overlayColor = overlayColor;

        blurAlgorithm = new NoOpBlurAlgorithm();
        init(blurView.getMeasuredWidth(), blurView.getMeasuredHeight());
    }


    /**
     * Recreates the bitmap at the downscaled size of the blur view.
     *
     * @param width  of BlurView
     * @param height of BlurView
     */
    private void allocateBitmap(int width, int height) {
        SizeScaler.Size result = sizeScaler.scale(width, height);
        roundingScaleFactor = result.scaleFactor;
        // The bitmap config is taken from the algorithm set at this moment.
        internalBitmap = Bitmap.createBitmap(result.width, result.height, blurAlgorithm.getSupportedBitmapConfig());
    }


    /**
     * Runs the blur algorithm over the downscaled bitmap.
     */
    private void blurAndSave() {
        internalBitmap = blurAlgorithm.blur(internalBitmap, blurRadius);
        // When canModifyBitmap() is false, blur may return a new bitmap, so the canvas is rebound to it.
        if (!blurAlgorithm.canModifyBitmap()) {
            internalCanvas.setBitmap(internalBitmap);
        }
    }

    // Moves and scales the canvas so the root view lands at the blur view's position.
    private void setupInternalCanvasMatrix() {
        rootView.getLocationOnScreen(rootLocation);
        blurView.getLocationOnScreen(blurViewLocation);
        // Example: root at (0,100), blur view at (20,300) and roundingScaleFactor=8 give dx=-2.5,
        // dy=-25, then scale 1/8.
        int left = blurViewLocation[0] - rootLocation[0];
        int top = blurViewLocation[1] - rootLocation[1];
        float scaleFactorH = roundingScaleFactor;
        float scaleFactorW = roundingScaleFactor;
        float dx = -left / scaleFactorW;
        float dy = -top / scaleFactorH;
        internalCanvas.translate(dx, dy);
        internalCanvas.scale(1 / scaleFactorW, 1 / scaleFactorH);
    }

    @Override
    public void destroy() {
        // Detach first so no pre-draw runs on a released algorithm; with initialized false,
        // updateBlur() and draw() do nothing until init() runs.
        setBlurAutoUpdate(false);
        blurAlgorithm.destroy();
        initialized = false;
    }

    @Override
    public BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm) {
        blurAlgorithm = algorithm;
        return this;
    }

    @Override
    public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
        // Removing first means enabling twice never registers the listener twice.
        blurView.getViewTreeObserver().removeOnPreDrawListener(drawListener);
        if (enabled) {
            blurView.getViewTreeObserver().addOnPreDrawListener(drawListener);
        }
        return this;
    }

    @Override
    public BlurViewFacade setFrameClearDrawable(Drawable windowBackground) {
        frameClearDrawable = windowBackground;
        return this;
    }

    @Override
    public BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        this.hasFixedTransformationMatrix = hasFixedTransformationMatrix;
        return this;
    }

    @Override
    public void updateBlurViewSize() {
        init(blurView.getMeasuredWidth(), blurView.getMeasuredHeight());
    }

    @Override
    public boolean draw(Canvas canvas) {
        // Not ready: return true so the view draws normally.
        if (!blurEnabled || !initialized) {
            return true;
        }

        // the view is being drawn into a blur canvas; don't draw the blur into itself
        if (canvas instanceof BlurViewCanvas) {
            return false;
        }
        updateBlur();
        canvas.save();
        // Scaling by roundingScaleFactor brings the downscaled bitmap back to view size; at 8 each
        // bitmap pixel covers 8x8.
        canvas.scale(roundingScaleFactor, roundingScaleFactor);
        canvas.drawBitmap(internalBitmap, 0, 0, paint);
        canvas.restore();
        // The overlay is drawn after the bitmap, over the whole canvas.
        if (overlayColor != Color.TRANSPARENT) {
            canvas.drawColor(overlayColor);
        }
        return true;
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        blurRadius = radius;
        return this;
    }

    void init(int width, int height) {
        // In this case no new bitmap or canvas is made and initialized keeps its earlier value.
        if (sizeScaler.isZeroSized(width, height)) {
            blurView.setWillNotDraw(true);
            return;
        } else {
            blurView.setWillNotDraw(false);
        }
        allocateBitmap(width, height);
        internalCanvas = new BlurViewCanvas(internalBitmap);
        initialized = true;
        // With hasFixedTransformationMatrix set, alignment happens only here, so updateBlur() draws without re-aligning.
        if (hasFixedTransformationMatrix) {
            setupInternalCanvasMatrix();
        }
    }

    void updateBlur() {
        if (!blurEnabled || !initialized) {

            return;
        }

        // Without a background, clearing stops the last frame showing through.
        if (frameClearDrawable == null) {
            internalBitmap.eraseColor(Color.TRANSPARENT);
        } else {
            frameClearDrawable.draw(internalCanvas);
        }
        if (hasFixedTransformationMatrix) {
            rootView.draw(internalCanvas);
        } else {
            // Save and restore keep the per-frame translate and scale from piling up on the reused
            // canvas.
            internalCanvas.save();
            setupInternalCanvasMatrix();
            rootView.draw(internalCanvas);
            internalCanvas.restore();
        }
        blurAndSave();

    }
}
