package eightbitlab.com.blurview;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The canvas the blur view draws its root view into (the copied blurview library's
 * BlurViewCanvas). Being its own type lets the blur view skip drawing itself into it.
 */
public class BlurViewCanvas extends Canvas {

    public BlurViewCanvas(Bitmap bitmap) {
        super(bitmap);
    }
}
