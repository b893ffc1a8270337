package com.solrovia.garrabex.widget;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Base of the now-playing screens: the transport and rating controls a screen offers, the zone it
 * controls and the broadcasts it exchanges with its service.
 */
public abstract class BasePlaybackFragment extends Fragment {

    /** The controls a now-playing screen can show. */
    public enum ControlButton {
        PLAY_PAUSE, PLAY_STOP, NEXT_TRACK, PREVIOUS_TRACK, SEEK_BAR, SHUFFLE, REPEAT, THUMBS_UP, THUMBS_DOWN,
        FAVORITE, METADATA_INFO, SCAN
    }

    /** The zone the screen controls: the app's active zone unless a screen says otherwise. */
    protected ZoneId getZone() {
        return ApplicationSingleton.getInstance().getActiveZone();
    }

    /** The app-wide broadcast manager, reached through the attached context. */
    protected LocalBroadcastManager getLocalBroadcastManager() {
        Context context = getContext() != null ? getContext() : ApplicationSingleton.getInstance().getAppContext();
        return LocalBroadcastManager.getInstance(context);
    }

    protected LocalBroadcastManager getBroadcastManager() {
        return getLocalBroadcastManager();
    }
}
