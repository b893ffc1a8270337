package app.dialog2;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * <code>ChangeObserver.java</code> overrides ContentObserver to record the time of each change in
 * MediaBrowser and to pass the change on to a listener.
 */

public class ChangeObserver extends ContentObserver {

    private MediaBrowser mediaBrowser = MediaBrowser.getInstance();

    private final SelfChangeListener listener;

    /**
     * @see ContentObserver#ContentObserver(Handler)
     */

    public ChangeObserver(Handler handler, SelfChangeListener listener) {
        super(handler);
        this.listener = listener;
    }

    /**
     * @see ContentObserver#onChange(boolean)
     */

    @Override
    public void onChange(boolean selfChange) {

        new StringBuilder().append("onChange - selfChange: ").append(selfChange);

        super.onChange(selfChange);
        // The timestamp is updated before the listener runs, so a listener reading
        // getLastUpdateTime already sees this change.
        mediaBrowser.updateLastUpdateTime();

        // The listener may be null, and in that case only the timestamp is updated.
        if (listener != null) {
            listener.onSelfChange(selfChange);
        }
    }

}
