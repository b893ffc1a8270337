/*
 * Highlights the centre of a view with a TapTargetView once that view has been laid out, and keeps
 * the shown target so it can be dismissed. show() waits for a global layout, turns the view's
 * screen position into a zero-size rectangle at its centre, and hands it to the library. The field
 * is cleared on dismiss, cancel or click, and only then is the optional callback told.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;

/**
 * TapTargetHelper shows and dismisses a TapTargetView that highlights a point on a View.
 */
public class TapTargetHelper {
    /**
     * Null whenever no target is showing, which makes dismiss a no-op.
     */
    private TapTargetView targetView;

    /**
     * Position is read on the next layout pass, because getLocationOnScreen and the view's size
     * are only valid after layout.
     */
    private void showWhenLaidOut(final Activity activity, final View view, final int radius, final String title, final String description, final TapTargetCallback callback) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so each show produces exactly one target even if layout runs
                // again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Draw a tap target
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // Turning it into a point
                int x = location[0] + view.getWidth() / 2;
                // Example: the view at (100, 200), 50 wide and 40 high, gives the centre point
                // (125, 220).
                int y = location[1] + view.getHeight() / 2;
                // A zero-size rectangle; targetRadius alone sets the size of the drawn circle.
                Rect rect = new Rect(x, y, x, y);
                showTarget(activity, rect, radius, title, description, callback);
            }
        });
    }

    /**
     * animate is passed on to the library's own dismiss.
     */
    public void dismiss(boolean animate) {
        if (targetView != null) {
            targetView.dismiss(animate);
            targetView = null;
        }
    }

    private void showTarget(Activity activity, Rect rect, int radius, final String title, final String description, final TapTargetCallback callback) {
        // cancelable(false) stops a tap outside the target from dismissing it.
        TapTarget target = TapTarget.forBounds(rect, title, description)
                        .transparentTarget(true)
                        .targetRadius(radius)
                        .cancelable(false);
        // Text is black on light themes and white otherwise, so it stays readable on the overlay.
        if (ApplicationSingleton.resolveThemeBoolean(activity, AttrIds2.isLightTheme)) {
            target.textColorInt(Color.BLACK);
        } else {
            target.textColorInt(Color.WHITE);
        }

        targetView = TapTargetView.showFor(activity, target, new TapTargetView.Listener() {
            @Override
            public void onTargetCancel(TapTargetView view) {
                super.onTargetCancel(view);
                // Cleared before the callback, so a callback that calls show or dismiss sees no
                // stale target.
                targetView = null;
                if (callback != null) {
                    callback.onTargetDismissed(view);
                }
            }

            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
                targetView = null;
                if (callback != null) {
                    callback.onTargetClick(view);
                }
            }
        });
    }

    public void show(Activity activity, View view, int radius, String desc, TapTargetCallback callback) {
        // The text passed as desc is shown as the target's title, with no description line.
        showWhenLaidOut(activity, view, radius, desc, null, callback);
    }
}
