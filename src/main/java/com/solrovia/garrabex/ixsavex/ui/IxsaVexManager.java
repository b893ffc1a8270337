/*
 * Gates sound-machine playback requests behind a BUSY/FREE flag and converts playback items to and
 * from JSON with Gson. startIfFree flips the flag to BUSY and launches an IxsaVexPlayTask with
 * this manager as its completion callback, and onComplete flips it back to FREE. Other code, such
 * as the alert dialog's resume path, also sets the flag directly around its own playback call.
 * setup stores the controller and item list used for later requests.
 */
package com.solrovia.garrabex.ixsavex.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVexErrorCode;
import com.solrovia.garrabex.sdk.ixsavex.models.Mix;
import com.solrovia.garrabex.sdk.ixsavex.models.Playlist;

import callback.CompletionCallback;
import app.brametec.PlaybackListener;
import app.ixsavex.IxsaVexPlayTask;

import java.util.List;

/**
 * Manages playback requests for the sound machine.
 *
 */
public class IxsaVexManager implements PlaybackListener, CompletionCallback {
    public enum RequestState {BUSY, FREE}
    private DeviceGroup controller;
    private List items;
    /**
     * Starts FREE so the first startIfFree call is accepted.
     */
    private RequestState state = RequestState.FREE;

    /**
     * INSTANCE is created when get is first called, and the JVM's class initialization makes that
     * lazy creation happen once even across threads.
     */
    private static abstract class InstanceHolder {
        private static final IxsaVexManager INSTANCE = new IxsaVexManager();
        static IxsaVexManager get() { return INSTANCE; }
    }

    public static IxsaVexManager getInstance() { return InstanceHolder.get(); }
    public static boolean isTimedOut(IxsaVexErrorCode errorCode){
        return errorCode == IxsaVexErrorCode.LIBCURLE_OPERATION_TIMEDOUT;
    }
    /**
     * The toast is skipped for a null context, a null code or a timeout code; any other error code
     * shows the generic sound-machine message.
     */
    public static void showErrorToast(Context c, IxsaVexErrorCode errorCode){
        // we don't want to toast if the error code was due to client side timeouts
        if (c != null && errorCode != null && !isTimedOut(errorCode)) {
            Toast.makeText(c, c.getResources().getString(StringResourceIds.sound_machine_error), Toast.LENGTH_LONG)
                    .show();
        }
    }
    /**
     * Every instance registers itself with IxsaVex, not only the singleton.
     */
    public IxsaVexManager() {
        IxsaVex.getInstance().registerListener(this);
    }

    /**
     * Parse a json string containing an object tree and return the object itself.
     */
    public Object parseItem(String json, PlayerContentType contentType) {

        Gson gson = new Gson();

        // the appropriate item type must be specified in order to deserialize
        // the correct class
        if (contentType == PlayerContentType.PLAYLIST) {

            Playlist playlist = gson.fromJson(json, Playlist.class);

            return playlist;

        } else if (contentType == PlayerContentType.MIX || contentType == PlayerContentType.SCHEDULE) {

            Mix mix = gson.fromJson(json, Mix.class);

            return mix;
        }

        return null;
    }

    /**
     * Serialize an object into a json string.
     */
    public String toJsonString(Object item) {

        Gson gson = new Gson();

        String json = gson.toJson(item);

        return json;
    }

    public DeviceGroup getController() {
        return controller;
    }

    public void setState(RequestState state) {
        this.state = state;
    }

    public void setup(DeviceGroup controller, List items) {
        this.controller = controller;
        this.items = items;
    }

    /**
     * When FREE, marks BUSY, starts the play task with index as its single parameter and returns
     * true. When BUSY, returns false and drops the request; the flag goes back to FREE through
     * onComplete or an explicit setState.
     */
    public boolean startIfFree(Object source, int index, PlayerContentType type, boolean partner, LocalBroadcastManager broadcastManager) {
        if(state.equals(RequestState.FREE)) {
            setState(RequestState.BUSY);
            new IxsaVexPlayTask(source, type, partner, this, broadcastManager).execute(new Integer[]{index});
            return true;
        }
        return false;
    }

    @Override
    public void onAccountStateChanged() {
        // no op
    }

    @Override
    public void onComplete() {
        // Called by the play task when it finishes, reopening the gate for the next startIfFree.
        setState(RequestState.FREE);
    }
}
