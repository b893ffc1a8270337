package playback;

import android.view.View;

import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Listener which can be registered to an long clicked event for a zone.
 */
public class ZoneLongClickListener implements View.OnLongClickListener {

    private final ZoneLongClickCallback callback;
    /**
     * The zone that we are listening for a long click;
     */
    private final ZoneId zone;

    /**
     * Basic constructor for new instance of {@link ZoneLongClickListener}
     *
     * @param zone The zone passed to the callback when long clicked
     * @param callback The callback notified when long clicked
     */
     ZoneLongClickListener(ZoneId zone, ZoneLongClickCallback callback) {
        this.zone = zone;
        this.callback = callback;
    }

    @Override
    public boolean onLongClick(View view) {
        String.format("onLongClick - mZoneEnum: %s", zone);
        // callback must not be null; it receives the zone given at construction unchanged.
        callback.onZoneLongClick(zone);

        // Returning true marks the long click as consumed, so the view does no further handling of
        // it.
        return true;
    }

    public interface ZoneLongClickCallback {
        void onZoneLongClick(ZoneId zone);
    }
}
