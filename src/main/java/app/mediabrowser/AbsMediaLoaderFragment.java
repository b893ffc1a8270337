/*
 * Base fragment that loads a whole media list in one background task and keeps it in the
 * secondaryItems of a ListingData view model. createBackgroundTask ignores its paging arguments
 * and returns a MediaLoadTask, which calls the subclass's loadMediaItems. The task then broadcasts
 * the list under the ResultSet key, the same key getResultCount reads to store the list. onAttach
 * fetches the shared singletons and builds a permission helper whose callbacks close the screen
 * with a denial toast or reload the list. onCreate restores that helper's state and prepares the
 * filter the content-changed receiver uses between onResume and onPause, and isDataStale compares
 * MediaBrowser timestamps for the subclass's category id.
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
import app.ui.MediaListFragment;
import app.ui.RuntimePermissionsHelper;
import app.ui.MediumPriorityAsyncTask;
import app.dialog2.MediaBrowser;
import app.listing.ListingData;
import app.localmedia.LocalMediaRepository;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.mediabrowser.ui.MediaBrowserActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsMediaLoaderFragment extends MediaListFragment {
    protected GarraBexController controller;
    protected PlayerFacade player;
    protected LocalMediaRepository settings;
    protected ApplicationSingleton deviceManager;
    private final IntentFilter filter = new IntentFilter();
    private RuntimePermissionsHelper permissionHelper;

    /**
     * This only fires between onResume, which registers it with the filter built in onCreate, and onPause, which
     * unregisters it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A subclass can return false from isReceiverEnabled to ignore every broadcast.
            if (!isReceiverEnabled()) {
                return;
            }
            switch (intent.getAction()) {
                case "com.solrovia.garrabex.mediabrowser.action.media_browser_content_changed":
                    // No reload happens before a list adapter exists, so an early broadcast is
                    // simply dropped.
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

    protected ArrayList getMediaList() {
        return ((ListingData)viewModel).secondaryItems;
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

    protected RuntimePermissionsHelper getPermissionHelper() {
        return permissionHelper;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int batchSize, int offset) {
        // batchSize and offset are ignored: each task loads the full list from loadMediaItems, and
        // deliverResult marks that list as the last batch.
        return new MediaLoadTask();
    }

    @Override
    protected void handleTaskStarted(Intent intent) {

    }

    @Override
    protected int getResultCount(Intent result) {
        // Only SongInfo elements are kept. For a ResultSet of [song, a String, song], the stored
        // list holds the two songs and 2 is returned. If the extra is absent, null or not an
        // ArrayList, an empty list is stored and 0 is returned.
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

    @Override
    protected void saveResultSet(Bundle outState, String arrayName) {
        // Only the permission helper's state goes into the bundle, not the list itself;
        // restoreResultSet is empty because onCreate restores the helper from the same bundle.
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

                // getActivity returns null once the fragment is detached, so in that case no toast
                // is shown and nothing is finished.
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
        // WRITE_EXTERNAL_STORAGE; both helpers share the same callbacks, flag and tag string.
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
        // Hands the grant results to the helper so it can invoke the callbacks built in onAttach.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected boolean isReceiverEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate in the fragment lifecycle, so the helper normally exists
        // here; its state is restored only when a saved bundle is present.
        if (permissionHelper != null) {
            if (savedInstanceState != null) {
                permissionHelper.restoreState(savedInstanceState);
            }
        }

        // The only action receiver handles. onResume registers the receiver with this filter.
        filter.addAction("com.solrovia.garrabex.mediabrowser.action.media_browser_content_changed");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here with the filter built in onCreate and removed again in onPause, so each
        // resume adds exactly one registration.
        getLocalBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on every pause balances the registration made in onResume.
        getLocalBroadcastManager().unregisterReceiver(receiver);
    }

    protected void setMediaList(ArrayList musicList) {
        ((ListingData)viewModel).secondaryItems = musicList;
    }

    protected boolean isDataStale() {
        MediaBrowser mediaBrowser = MediaBrowser.getInstance();
        long updateTime = mediaBrowser.getLastUpdateTime();
        long savedTime = mediaBrowser.getTimestamp(getCategoryId());

        // The data is stale when there is no list, when the list is empty, or when MediaBrowser's
        // last update is newer than this category's saved timestamp. For example, an update of 200
        // against a saved 150 gives true, while equal times with a non-empty list give false.
        return ((ListingData)viewModel).secondaryItems == null
                || ((ListingData)viewModel).secondaryItems.size() == 0
                || updateTime > savedTime;
    }

    protected abstract String getCategoryId();
    /**
     * MediaLoadTask.fetchMedia calls this, and the returned list becomes the ResultSet extra of
     * the result broadcast. A null return leads getResultCount to store an empty list and return
     * 0.
     */
    protected abstract ArrayList loadMediaItems();

    private class MediaLoadTask
            extends MediumPriorityAsyncTask {
        /**
         * Written in fetchMedia and read later in deliverResult, this field carries the list from
         * the loading step to the broadcast.
         */
        private ArrayList loadedMedia;

        protected Boolean fetchMedia(Void... arg0) {
            loadedMedia = loadMediaItems();
            return Boolean.TRUE;
        }

        @Override
        protected Object doInBackground(Object[] noInput) {
            // The varargs array is cast to Void[] only to match fetchMedia's signature; fetchMedia
            // never reads it.
            return fetchMedia((Void[]) noInput);
        }

        protected void deliverResult(Boolean result) {
            if (result == Boolean.TRUE) {
                // NoMoreData is set to true because a single task delivers the whole list in one
                // broadcast.
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", loadedMedia);
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean produced by doInBackground is passed on here, so deliverResult receives
            // exactly what fetchMedia returned.
            deliverResult((Boolean) result);
        }
    }
}
