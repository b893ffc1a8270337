package app.ui;

import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline provider for rounded corners of button, container etc.
 */
public class RoundedOutlineProvider extends ViewOutlineProvider {

    /**
     * Corner radius in pixels, the same for all four corners.
     */
    int radius;

    /**
     * Instantiates a new rounded outline provider.
     *
     * @param radius the radius
     */
    public RoundedOutlineProvider(int radius) {
        super();
        this.radius = radius;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ViewOutlineProvider#getOutline(android.view.View, android.graphics.Outline)
     */
    @Override
    public void getOutline(View view, Outline outline) {
        Path path = new Path();
        // The bounds follow the view's current width and height, so the outline is sized anew on
        // each call.
        RectF bounds = new RectF(0, 0, view.getWidth(), view.getHeight());
        path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        outline.setConvexPath(path);
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
