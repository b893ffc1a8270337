package eightbitlab.com.blurview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Every setter returns this without storing anything, and g always returns true, so drawing goes
 * ahead without blur.
 */
class d_2 implements b_2 {

    @Override
    public void a() {
    }

    @Override
    public ep.c_2 b(ep.a_2 algorithm) {
        return this;
    }

    @Override
    public ep.c_2 c(boolean enabled) {
        return this;
    }

    @Override
    public ep.c_2 d(Drawable windowBackground) {
        return this;
    }

    @Override
    public ep.c_2 e(boolean f) {
        return this;
    }

    @Override
    public void f() {

    }

    @Override
    public boolean g(Canvas canvas) {
        return true;
    }

    @Override
    public ep.c_2 h(float radius) {
        return this;
    }
}
