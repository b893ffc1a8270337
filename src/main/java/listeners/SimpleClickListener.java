package listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that passes on one click and drops the taps that follow it within
 * {@link #MIN_CLICK_INTERVAL} milliseconds, so a double tap does not send a command twice.
 */
public abstract class SimpleClickListener implements View.OnClickListener {

    public static final long MIN_CLICK_INTERVAL = 600;

    private long lastClickTime;

    public abstract void onClicked(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onClicked(v);
    }
}
