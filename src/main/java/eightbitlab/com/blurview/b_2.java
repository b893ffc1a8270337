package eightbitlab.com.blurview;

import android.graphics.Canvas;

interface b_2 extends ep.c_2 {
    void a();

    void f();

    /**
     * g returns false to skip drawing into a blur canvas, as a_2 does.
     */
    boolean g(Canvas canvas);
}
