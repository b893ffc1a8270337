/*
 * Base fragment for the media browser lists, keeping the loaded song list in the secondaryItems of
 * a ListingData view model. onAttach fetches the shared singletons and builds a permission helper
 * whose callbacks either close the screen with a denial toast or reload the list. onCreate then
 * restores that helper's saved state and sets up the broadcast filter. Between onResume and
 * onPause a local receiver reloads the list when the content-changed action arrives.
 * getResultCount turns result intents into the song list, and isDataStale compares MediaBrowser's
 * timestamps so subclasses, which supply the category id and adapter, can tell when to load again.
 */
package app.mediabrowser;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.ui.ActionCallbacks;
import app.ui.RuntimePermissionsHelper;
import app.dialog2.MediaBrowser;
import app.listing.ListingData;
import app.localmedia.LocalMediaRepository;
import app.localmedia.MediaCategory;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.mediabrowser.ui.MediaBrowserActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.ServiceBoundTaskFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsMediaBrowserFragment extends ServiceBoundTaskFragment {
    protected GarraBexController controller;
    protected PlayerFacade player;
    protected LocalMediaRepository settings;
    protected ApplicationSingleton deviceManager;
    private final IntentFilter filter = new IntentFilter();
    private RuntimePermissionsHelper permissionHelper;

    /**
     * Active only between onResume and onPause. It handles just the content-changed action that onCreate adds to
     * the filter.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isReceiverEnabled is a hook: a subclass that returns false turns every broadcast
            // into a no-op.
            if (!isReceiverEnabled()) {
                return;
            }
            switch (intent.getAction()) {
                case "com.solrovia.garrabex.mediabrowser.action.media_browser_content_changed":
                    // The reload waits until a list adapter exists, so a broadcast that arrives
                    // before the list is set up does nothing.
                    if (!hasAdapter()) {
                        return;
                    }
                    reloadListView();
                    break;
                default:
                    break;
            }
        }
    };

    protected boolean isReceiverEnabled() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered at most once and
        // is not left registered while the fragment is paused.
        getLocalBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * Adds to the existing list in place, so secondaryItems must already be non-null; hasMediaList
     * can check that first.
     */
    protected void appendMediaList(ArrayList loadedMedia) {
        ((ListingData)viewModel).secondaryItems.addAll(loadedMedia);
    }

    @Override
    public void onResume() {
        super.onResume();
        getLocalBroadcastManager().registerReceiver(receiver, filter);
    }

    protected ArrayList getMediaList() {
        return ((ListingData)viewModel).secondaryItems;
    }

    protected RuntimePermissionsHelper getPermissionHelper() {
        return permissionHelper;
    }

    @Override
    protected Object getSavedResultSet() {
        return ((ListingData)viewModel).secondaryItems;
    }

    @Override
    protected Class getViewModelClass() {
        return ListingData.class;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.mediaBrowserTheme;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.secondaryLayout;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {

    }
    protected boolean hasMediaList() {
        // secondaryItems stays null until getResultCount or setMediaList stores a list;
        // getResultCount always stores a non-null one, even when the result carried no items.
        return ((ListingData)viewModel).secondaryItems != null;
    }

    @Override
    protected int getResultCount(Intent result) {
        // Only SongInfo elements are kept. For a ResultSet of [song, a String, song], the new list
        // holds the two songs and 2 is returned. If the extra is absent or is not an ArrayList,
        // the stored list is empty and 0 is returned.
        ArrayList loadedMedia = new ArrayList();
        Serializable results = result.getSerializableExtra("ResultSet");

        if (results instanceof ArrayList<?>) {
            List<?> resultItems = (List<?>) results;
            for (int position = 0; position < resultItems.size(); position++) {
                Object current = resultItems.get(position);
                if (current instanceof SongInfo) {
                    loadedMedia.add((SongInfo)current);
                }
            }
        }

        ((ListingData)viewModel).secondaryItems = loadedMedia;
        new StringBuilder().append("onLoadSuccess Size [").append(((ListingData)viewModel).secondaryItems.size()).append("]");
        return loadedMedia.size();
    }

    @Override
    protected int getDefaultLimit() {
        return 0;
    }

    /**
     * Only the permission helper's state is saved. restoreResultSet is empty because onCreate restores
     * that state.
     */
    @Override
    protected void saveResultSet(Bundle outState, String arrayName) {
        if (getPermissionHelper() != null) {
            getPermissionHelper().saveState(outState);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String arrayName) {

    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);

        controller = GarraBexController.getInstance();
        player = PlayerFacade.getInstance();
        settings = LocalMediaRepository.getInstance();
        deviceManager = ApplicationSingleton.getInstance();

        // All three callbacks first clear the background task state. onBindActions and
        // onUnbindActions then show the permission-denied toast, let a MediaBrowserActivity run
        // its back navigation, and finish the activity. onDataChanged instead reloads the list
        // once an adapter exists.
        final ActionCallbacks actionCallbacks = new ActionCallbacks() {
            @Override
            public void onBindActions() {
                resetBackgroundTaskState();

                FragmentActivity activity = getActivity();

                // getActivity returns null once the fragment is detached, so in that case nothing
                // is shown or finished.
                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), StringResourceIds.permissionDeniedMessage, Toast.LENGTH_SHORT).show();
                    if (activity instanceof MediaBrowserActivity) {
                        ((MediaBrowserActivity)activity).onBackNavigation();
                    }
                    if (!(activity.isFinishing())) {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onUnbindActions() {
                resetBackgroundTaskState();

                FragmentActivity activity = getActivity();

                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), StringResourceIds.permissionDeniedMessage, Toast.LENGTH_SHORT).show();
                    if (activity instanceof MediaBrowserActivity) {
                        ((MediaBrowserActivity)activity).onBackNavigation();
                    }
                    if (!(activity.isFinishing())) {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onDataChanged() {
                resetBackgroundTaskState();

                if (hasAdapter()) {
                    resetBackgroundTaskState();
                    reloadListView();
                }
            }
        };

        // API level 33 and above request READ_MEDIA_AUDIO, and lower levels request
        // WRITE_EXTERNAL_STORAGE; both helpers get the same callbacks, flag and tag string.
        if (Build.VERSION.SDK_INT > 32) {
            permissionHelper = new RuntimePermissionsHelper(this, Manifest.permission.READ_MEDIA_AUDIO, actionCallbacks, true, "com.solrovia.garrabex.mediabrowser.AbsMediaBrowserAdapterFragment");
        } else {
            permissionHelper = new RuntimePermissionsHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, actionCallbacks, true, "com.solrovia.garrabex.mediabrowser.AbsMediaBrowserAdapterFragment");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results so the helper can invoke the callbacks built in onAttach,
        // which has set permissionHelper before any result can arrive.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate in the fragment lifecycle, so the helper normally exists
        // here; its state is restored only when the fragment is being recreated from a saved
        // bundle.
        if (permissionHelper != null) {
            if (savedInstanceState != null) {
                permissionHelper.restoreState(savedInstanceState);
            }
        }

        // This is the only action the receiver reacts to, and onResume registers the receiver with
        // this filter.
        filter.addAction("com.solrovia.garrabex.mediabrowser.action.media_browser_content_changed");
    }

    protected void setMediaList(ArrayList musicList) {
        ((ListingData)viewModel).secondaryItems = musicList;
    }

    protected boolean isDataStale() {
        MediaBrowser mediaBrowser = MediaBrowser.getInstance();
        long updateTime = mediaBrowser.getLastUpdateTime();
        long savedTime = mediaBrowser.getTimestamp(getCategoryId());

        // The data is stale when there is no list, when the list is empty, or when MediaBrowser's
        // last update is newer than this category's saved timestamp. For example, an update time
        // of 200 and a saved time of 150 give true, while equal times with a non-empty list give
        // false.
        return ((ListingData)viewModel).secondaryItems == null
                || ((ListingData)viewModel).secondaryItems.size() == 0
                || updateTime > savedTime;
    }

    /**
     * isDataStale uses this id to look up the saved timestamp for this list in MediaBrowser.
     */
    protected abstract String getCategoryId();
    protected abstract MediaCategory getMediaAdapter();
}
