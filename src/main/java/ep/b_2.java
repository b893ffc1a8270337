package ep;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The canvas the BlurView library draws the content behind the view into (BlurViewCanvas, under
 * the minified name the copied library code uses); drawing into it is recognised so the blur view
 * does not draw itself into its own background.
 */
public class b_2 extends Canvas {
    public b_2(Bitmap bitmap) {
        super(bitmap);
    }
}
