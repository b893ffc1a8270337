package app.ui;

import android.view.View;

/**
 * Abstract class used for listening to what is happening on the UI
 * with tap target.
 */
public abstract class TapTargetCallback {
    /**
     * Both hooks default to no-ops, so subclasses override only what they need.
     */
    public void onTargetDismissed(View view) {
    }

    public void onTargetClick(View view) {
    }
}
