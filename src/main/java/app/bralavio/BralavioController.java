/*
 * Holds process-wide state shared by the screens of this package: a search-history store, a
 * favorites manager and a playback helper, each created on first request, plus a device group, a
 * pending item list and a FREE/BUSY playback state. startPlayback switches FREE to BUSY and starts
 * a PlaybackTask with this controller as its listener, and reset switches back to FREE, so at most
 * one task is started between resets. release closes or cancels what the getters created and drops
 * the references, and the next getter call builds them again. Preset metadata JSON is parsed here
 * with Gson, and the podcast description dialog is shown from here.
 */
package app.bralavio;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.MediaSource;

import searchhistory.SearchHistoryStore;

import java.io.Serializable;
import java.util.List;

import telretia.PlaybackTaskListener;
import bralavio.favorite.BralaVioFavoriteManager;

import telretia.PlayableType;
import telretia.StationItem;
import telretia.TrackItem;
import telretia.BralavioCallback;
import telretia.BralavioCommonDataSet;
import telretia.BralavioException;
import telretia.BralavioFacade;

/**
 * Process-wide singleton. The constructor registers it as the BralavioFacade callback, so that
 * registration happens once, when getInstance is first called.
 */
public class BralavioController implements BralavioCallback, PlaybackTaskListener {
    /**
     * Created and opened by getListStoreFor and closed and nulled by release. refresh and
     * getListItems use it without a null check, so getListStoreFor must have run first.
     */
    private SearchHistoryStore listStore;
    private BralaVioFavoriteManager favoritesCache;
    private FavoritesCache playbackHelper;
    /**
     * FREE lets startPlayback begin a task. BUSY makes it return false until reset runs.
     */
    private PlaybackState state = PlaybackState.FREE;
    private DeviceGroup session;
    /**
     * Stored together with session by setSession; release clears both.
     */
    private List pendingItems;

    public static BralavioController getInstance() {
        return InstanceHolder.get();
    }

    private BralavioController() {
        BralavioFacade.getInstance().setPlayerEventListener(this);
    }

    private void setState(PlaybackState state) {
        this.state = state;
    }

    public static void showPodcastTitleDialog(Bundle args, FragmentManager fm) {
        // Looking the dialog up by tag first means a second call while it is showing adds no
        // second dialog. A null args shows nothing.
        AlertDialogFragment dialog = (AlertDialogFragment) fm.findFragmentByTag("bralavio.PodcastTitleDialogFragment");
        if (dialog == null) {
            if (args != null) {
                dialog = new AlertDialogFragment();
                // Each extra is read and written back under the same key in the same bundle. A key
                // that was missing ends up present with a null value.
                args.putString("com.solrovia.garrabex.bralavio.extras.title", args.getString("com" +
                        ".solrovia.garrabex.bralavio.extras.title"));
                args.putString("com.solrovia.garrabex.bralavio.extras.description", args.getString("com" +
                        ".solrovia.garrabex.bralavio.extras.description"));
                args.putSerializable("alert_dialog_taskenum", AlertDialogFragment.AlertTask.PODCAST_DESCRIPTION_DIALOG);
                dialog.setArguments(args);
                dialog.show(fm, "bralavio.PodcastTitleDialogFragment");
            }
        }
    }

    @Override
    public void release() {
        // Every resource is null-checked, so release may run more than once. listStore and
        // favoritesCache are nulled so their getters recreate them. playbackHelper is only cleared
        // and kept, so getPlaybackHelper returns the same object afterwards.
        if (listStore != null) {
            listStore.close();
            listStore = null;
        }
        if (favoritesCache != null) {
            favoritesCache.cancelAll();
            favoritesCache = null;
        }
        if (playbackHelper != null) {
            playbackHelper.clear();
        }
        session = null;
        pendingItems = null;
    }

    @Override
    public void reset() {
        setState(PlaybackState.FREE);
    }

    public void refresh() {
        listStore.clearHistory();
    }

    public String toJson(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * The term is dropped when no store has been opened yet. The store reference is copied before
     * the thread starts, so a later release nulling the field does not change what this thread
     * writes to. Each call starts its own thread.
     */
    public void loadInBackground(final String term) {
        if (getInstance() == null) {
            return;
        }
        final SearchHistoryStore store = listStore;
        if (store == null) {
            return;
        }
        Thread serviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                store.addSearchTerm(term);
            }
        });
        serviceThread.start();
    }

    /**
     * The manager gets the application context, so it does not hold on to the context passed in.
     */
    public BralaVioFavoriteManager getHistoryCache(Context context) {
        if (favoritesCache == null) {
            favoritesCache = new BralaVioFavoriteManager(context.getApplicationContext());
        }
        return favoritesCache;
    }

    public List getListItems() {
        return listStore.getHistory();
    }

    /**
     * The store is opened only when it is created. Later calls return that open store whatever
     * context they pass.
     */
    public SearchHistoryStore getListStoreFor(Context context) {
        if (listStore == null) {
            listStore = new SearchHistoryStore(context.getApplicationContext());
            listStore.open();
        }
        return listStore;
    }

    public FavoritesCache getPlaybackHelper() {
        if (playbackHelper == null) {
            playbackHelper = FavoritesCache.getInstance();
        }
        return playbackHelper;
    }

    public DeviceGroup getSession() {
        return session;
    }

    /**
     * Radio JSON maps to TrackItem and podcast JSON to BralavioCommonDataSet. Any other source
     * returns null.
     */
    public Object parseMetadata(String metadata, MediaSource source) throws BralavioException {
        // Example: a radio source turns the JSON into a TrackItem, and a podcast source turns it
        // into a BralavioCommonDataSet.
        Gson gson = new Gson();

        if (source == MediaSource.BRALAVIO_RADIO)
            return gson.fromJson(metadata, TrackItem.class);
        else if (source == MediaSource.BRALAVIO_PODCAST)
            return gson.fromJson(metadata, BralavioCommonDataSet.class);
        return null;
    }

    public boolean startPlayback(LocalBroadcastManager broadcastManager, Bundle args, PlayableType request) {
        // Returns false unless the state is FREE and args are present. Only PLAYABLE starts
        // anything; any other type returns false and leaves the state FREE.
        if (!state.equals(PlaybackState.FREE) || args == null)
            return false;
        boolean started = false;

        switch (request) {

            case PLAYABLE:
                // BUSY is set before the task starts, so a second call in the meantime returns
                // false.
                setState(PlaybackState.BUSY);
                started = true;

                final Serializable generalObject =
                        args.getSerializable("com.solrovia.garrabex.bralavio.extras.general_object");
                final StationItem mStationItem = (StationItem) args.getSerializable("com.solrovia" +
                        ".garrabex.bralavio.extras.podcast_object");
                // The task gets the broadcast manager, this controller as its listener, and the
                // two objects read from args; either object may be null if args lacks it.
                new telretia.PlaybackTask(
                        broadcastManager,
                        this,
                        generalObject,
                        mStationItem).start();
                break;
            default:
                break;
        }
        return started;
    }

    public void setSession(DeviceGroup session, List preset) {
        this.session = session;
        pendingItems = preset;
    }

    /**
     * The instance is built when this holder class is first initialised, on the first get call.
     * The JVM performs that initialisation once and thread-safely.
     */
    private abstract static class InstanceHolder {
        private static final BralavioController instance = new BralavioController();

        static BralavioController get() {
            return instance;
        }
    }

    public enum PlaybackState {
        FREE,
        BUSY
    }
}
