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
final class a_2 implements b_2 {
    // blur radius
    private float a = 16.0F;

    // downscaled bitmap holding the blurred content
    private Bitmap d;
    // on-screen locations of the root view and the blur view
    private final int[] h = new int[2];
    private final int[] i = new int[2];
    // view drawn behind the blur view
    private final ViewGroup g;
    // canvas drawing into the bitmap
    private ep.b_2 c;
    // overlay color, 0 for none
    private int f;
    // blur algorithm
    private ep.a_2 b;
    /**
     * Its result for the view size gives the bitmap size and the factor k.
     */
    private final SizeScaler j = new SizeScaler(8.0F);
    // factor the bitmap was scaled down by
    private float k = 1;
    // drawn before the root view; the bitmap is cleared instead when null
    private Drawable o;
    // true once bitmap and canvas exist
    private boolean n;
    /**
     * Returning true lets the frame continue; while attached, the blur is redrawn before every
     * frame.
     */
    private final ViewTreeObserver.OnPreDrawListener l = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            m();
            return true;
        }
    };
    private boolean m = true;
    // when true the canvas is aligned once on setup instead of before every draw
    private boolean p;
    final View e;
    private final Paint q = new Paint(Paint.FILTER_BITMAP_FLAG);

    a_2(View blurView, ViewGroup rootView, int overlayColor) {
        this.g = rootView;
        this.e = blurView;
        this.f = overlayColor;

        b = new c_2();
        k(blurView.getMeasuredWidth(), blurView.getMeasuredHeight());
    }


    /**
     * Recreates the bitmap at the downscaled size of the blur view.
     *
     * @param width  of BlurView
     * @param height of BlurView
     */
    private void i(int width, int height) {
        SizeScaler.Size result = j.d(width, height);
        k = result.c;
        // The bitmap config is taken from the algorithm set at this moment.
        d = Bitmap.createBitmap(result.a, result.b, b.b());
    }


    /**
     * Runs the blur algorithm over the downscaled bitmap.
     */
    private void j() {
        d = b.d(d, a);
        // When c() is false, d may return a new bitmap, so the canvas is rebound to it.
        if (!b.c()) {
            c.setBitmap(d);
        }
    }

    // Moves and scales the canvas so the root view lands at the blur view's position.
    private void l() {
        g.getLocationOnScreen(h);
        e.getLocationOnScreen(i);
        // Example: root at (0,100), blur view at (20,300) and k=8 give dx=-2.5, dy=-25, then scale
        // 1/8.
        int left = i[0] - h[0];
        int top = i[1] - h[1];
        float scaleFactorH = k;
        float scaleFactorW = k;
        float dx = -left / scaleFactorW;
        float dy = -top / scaleFactorH;
        c.translate(dx, dy);
        c.scale(1 / scaleFactorW, 1 / scaleFactorH);
    }

    @Override
    public void a() {
        // Detach first so no pre-draw runs on a released algorithm; with n false, m() and g() do
        // nothing until k() runs.
        c(false);
        b.a();
        n = false;
    }

    @Override
    public ep.c_2 b(ep.a_2 algorithm) {
        b = algorithm;
        return this;
    }

    @Override
    public ep.c_2 c(boolean enabled) {
        // Removing first means enabling twice never registers the listener twice.
        e.getViewTreeObserver().removeOnPreDrawListener(l);
        if (enabled) {
            e.getViewTreeObserver().addOnPreDrawListener(l);
        }
        return this;
    }

    @Override
    public ep.c_2 d(Drawable windowBackground) {
        o = windowBackground;
        return this;
    }

    @Override
    public ep.c_2 e(boolean f) {
        p = f;
        return this;
    }

    @Override
    public void f() {
        k(e.getMeasuredWidth(), e.getMeasuredHeight());
    }

    @Override
    public boolean g(Canvas canvas) {
        // Not ready: return true so the view draws normally.
        if (!m || !n) {
            return true;
        }

        // the view is being drawn into a blur canvas; don't draw the blur into itself
        if (canvas instanceof ep.b_2) {
            return false;
        }
        m();
        canvas.save();
        // Scaling by k brings the downscaled bitmap back to view size; at k=8 each bitmap pixel
        // covers 8x8.
        canvas.scale(k, k);
        canvas.drawBitmap(d, 0, 0, q);
        canvas.restore();
        // The overlay is drawn after the bitmap, over the whole canvas.
        if (f != Color.TRANSPARENT) {
            canvas.drawColor(f);
        }
        return true;
    }

    @Override
    public ep.c_2 h(float radius) {
        a = radius;
        return this;
    }

    void k(int width, int height) {
        // In this case no new bitmap or canvas is made and n keeps its earlier value.
        if (j.b(width, height)) {
            e.setWillNotDraw(true);
            return;
        } else {
            e.setWillNotDraw(false);
        }
        i(width, height);
        c = new ep.b_2(d);
        n = true;
        // With p set, alignment happens only here, so m() draws without re-aligning.
        if (p) {
            l();
        }
    }

    void m() {
        if (!m || !n) {

            return;
        }

        // Without a background, clearing stops the last frame showing through.
        if (o == null) {
            d.eraseColor(Color.TRANSPARENT);
        } else {
            o.draw(c);
        }
        if (p) {
            g.draw(c);
        } else {
            // Save and restore keep the per-frame translate and scale from piling up on the reused
            // canvas.
            c.save();
            l();
            g.draw(c);
            c.restore();
        }
        j();

    }
}
