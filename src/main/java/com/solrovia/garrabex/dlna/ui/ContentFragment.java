/*
 * Shows one DLNA container as a paged list, with sub-containers first and then playable tracks,
 * and lets the user open containers, play tracks or add them to the play queue. Pages come from a
 * reflectively built background task. Each page arrives in getResultCount, which merges it into
 * the browse set held by the view model, and toItemList turns that set into rows. Track positions
 * are list positions minus the container count. A background thread polls the DLNA manager every
 * five seconds and broadcasts a reload action, which the receiver registered in createContentView
 * turns into a list reload.
 */
package com.solrovia.garrabex.dlna.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.dlna.BrowseContentId;
import com.solrovia.garrabex.sdk.dlna.BrowseContentSuperSet;
import com.solrovia.garrabex.sdk.dlna.BrowseResponse;
import com.solrovia.garrabex.sdk.dlna.ClassType;
import com.solrovia.garrabex.sdk.dlna.DlnaEvent;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import browse.BrowseContent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ui.ResultListener;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import util.ArrayUtils;
import util.StringUtils;

public class ContentFragment extends MediaListFragment {

    private static String logPrefix = " ContentFragment - ";

    private ApplicationSingleton appSession;
    private PlayerFacade playerManager;
    private DlnaManager dlnaManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * Id of the container being browsed; "0" marks the server root, which changes the menu, the
     * navigation icon and how container clicks are forwarded.
     */
    private String contentId;
    private String contentName;
    private String contentThumbnail;
    /**
     * Set from the arguments when the container was opened as an album row; it turns on the header
     * and feeds the album header title and subtitle.
     */
    private boolean isAlbum = false;

    private AlertDialog playQueueDialog;
    /**
     * Track index the play-queue dialog was opened for, kept so it can be saved and the dialog
     * reopened at the same track.
     */
    private int selectedTrackPosition;

    private BroadcastReceiver reloadReceiver;
    /**
     * Created in onCreate and again in onStart whenever onStop has cleared it, so at most one
     * poller runs while the fragment is started.
     */
    private ConnectionCheckerThread checkerThread;

    /**
     * Row view types; MAX_COUNT stays last because its ordinal is reported as the number of view
     * types.
     */
    protected enum ViewType {
        TYPE_NORMAL, TYPE_TRACK, TYPE_ALBUM, MAX_COUNT
    }

    /**
     * Polls for server-side content changes off the UI thread and requests a list reload through a
     * local broadcast.
     */
    private static class ConnectionCheckerThread extends Thread {
        private String logTag = "ConnectionToMediaServerCheckerThread : ";
        private final LocalBroadcastManager broadcastManager;
        /**
         * Volatile because stopChecking writes it from the UI thread while run reads it on the
         * polling thread.
         */
        private volatile int runState;

        ConnectionCheckerThread(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        /**
         * Only clears the flag; the loop sees it after the current sleep ends, so the thread can
         * live up to about five seconds longer.
         */
        public void stopChecking() {
            runState = 0;
        }

        @Override
        public void run() {
            runState = 1;
            // Each pass sleeps five seconds, then broadcasts a reload only when the manager
            // reports modified content; an interrupt just starts the next pass.
            while (runState == 1) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Do nothing.
                    continue;
                }
                // If the modification check throws, the exception is swallowed and control falls
                // through to the broadcast, so a reload is requested for that pass.
                try {
                    if (!DlnaManager.getInstance().isContentModified()) {
                        continue;
                    }
                } catch (Exception e) {
                }
                if (broadcastManager != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.dlna.content_fragment.reload_list_view");
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opening this fragment marks the media server as connected in the shared manager.
        DlnaManager.getInstance().setMediaServerState(DlnaEvent.MEDIA_SERVER_CONNECTED);

        setHasOptionsMenu(true);

        appSession = ApplicationSingleton.getInstance();
        playerManager = PlayerFacade.getInstance();
        dlnaManager = DlnaManager.getInstance();
        broadcastManager = getLocalBroadcastManager();

        // Started here as well as in onStart; onStart only makes a new one when the field is null,
        // so the first start does not launch a second poller.
        checkerThread = new ConnectionCheckerThread(broadcastManager);
        checkerThread.start();

        Bundle args = getArguments();

        // The content id has no default and may be null; getStartAction, getResultAction and
        // toItemList all handle a null id.
        contentId = args.getString("com.solrovia.garrabex.dlna.extras.content_id");
        contentName = args.getString("com.solrovia.garrabex.dlna.extras.content_name", "");
        contentThumbnail = args.getString("com.solrovia.garrabex.dlna.extras.content_thumbnail", null);
        isAlbum = args.getBoolean("com.solrovia.garrabex.dlna.extras.is_album", false);
    }

    @Override
    protected String getDataKey() {
        return "DLNAContentFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return BrowseContent.class;
    }

    @Override
    protected int getDefaultLimit() {
        // Page size for each browse request; the offset-based count in getResultCount uses the
        // same 100.
        return 100;
    }

    /**
     * Suffixing the action with the content id scopes the broadcast to this container, so
     * fragments showing other containers ignore it; a null id adds no suffix.
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.dlna.content_fail" + (contentId == null ? "" : contentId);
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.dlna.content_success" + (contentId == null ? "" : contentId);
    }

    @Override
    protected boolean shouldShowHeader() {
        return isAlbum;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    @Override
    protected int getViewTypeCount2() {
        // The ordinal of MAX_COUNT is 3, the number of real row types.
        return ViewType.MAX_COUNT.ordinal();
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The inflated layout's root is cast straight to TextView, so that layout must have a
        // TextView as its root.
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false);

        ((TextView) emptyView).setText(StringResourceIds.loadingText);
        return emptyView;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Merges each arriving page into the stored browse set and returns the count the base list
     * uses for paging; a missing result or response returns 0 and leaves the set unchanged.
     */
    @Override
    protected int getResultCount(Intent resultAction) {
        BrowseContentSuperSet result = (BrowseContentSuperSet) resultAction.getSerializableExtra("ResultSet");

        if (result != null && result.getBrowseResponse() != null) {

            // Later pages append to the stored arrays. For example, a stored page of 3 containers
            // and 97 items with numberReturn 100, plus a page of 0 containers and 40 items with
            // numberReturn 40, gives 3 containers, 137 items, maxContentIds 3 and numberReturn
            // 140.
            if (getBrowseSet() != null) {
                BrowseContentSuperSet newResult = new BrowseContentSuperSet();
                BrowseResponse newResponse = new BrowseResponse();

                BrowseContentId[] oldContainers = getBrowseSet().getBrowseResponse().getContentIds();
                BrowseContentId[] newContainers = result.getBrowseResponse().getContentIds();
                oldContainers = ArrayUtils.concat(oldContainers, newContainers);
                newResponse.setContentIds(oldContainers);

                ItemId[] oldItems = getBrowseSet().getBrowseResponse().getItemIds();
                ItemId[] newItems = result.getBrowseResponse().getItemIds();
                oldItems = ArrayUtils.concat(oldItems, newItems);
                newResponse.setItemIds(oldItems);

                // maxContentIds becomes the merged container count, which click handlers subtract
                // from a row position to get a track index.
                newResponse.setMaxContentIds(oldContainers.length);
                newResponse.setWhichContentId(result.getBrowseResponse().getWhichContentId());

                newResponse.setMaxItemIds(oldItems.length);

                int numberReturned = getBrowseSet().getBrowseResponse().getNumberReturn() + result.getBrowseResponse().getNumberReturn();

                newResponse.setNumberReturn(numberReturned);

                newResult.setBrowseResponse(newResponse);

                setBrowseSet(newResult);

            } else {
                // The first page is stored as is. The album header is rebuilt from it, since its
                // subtitle reads the first track's artist, and the options menu is rebuilt, since
                // the track menu only appears once items exist.
                setBrowseSet(result);

                if (isAlbum) {
                    reinitializeHeader();
                }

                getActivity().invalidateOptionsMenu();
            }

            // With an increment_offset extra of n, the count is n*100+100; for example, n = 2
            // gives 300. Without it, the count is the new page's numberReturn, not the merged
            // total.
            if (resultAction.getIntExtra("increment_offset", 0) != 0) {
                return ((resultAction.getIntExtra("increment_offset", 0) * 100) + 100);
            } else {
                return result.getBrowseResponse().getNumberReturn();
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds rows only when the response's whichContentId matches this fragment's content id,
     * ignoring case; otherwise it returns an empty list, so a result for another container is
     * never shown here.
     */
    @Override
    protected List toItemList(Object data) {
        List<ListItemConfig> itemList = new ArrayList<ListItemConfig>();
        if (data != null) {
            BrowseContentSuperSet browseResult = (BrowseContentSuperSet) data;
            if (browseResult.getBrowseResponse() != null
                    && browseResult.getBrowseResponse().getWhichContentId() != null
                    && contentId != null
                    && browseResult.getBrowseResponse().getWhichContentId().equalsIgnoreCase(contentId)) {

                // Containers are added before tracks, so track rows start at the index equal to
                // the container count.
                BrowseContentId[] resultContainers = browseResult.getBrowseResponse().getContentIds();
                for (BrowseContentId browseResultIterator : resultContainers) {
                    ListItemConfig item;
                    if (browseResultIterator.getClassType() == ClassType.ALBUM) {
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT, ViewType.TYPE_ALBUM.ordinal());
                        item.setTitle(browseResultIterator.getTitleName());
                        // Album rows carry the thumbnail URL as their subtitle, for the
                        // art-and-text layout.
                        item.setSubtitle(browseResultIterator.getThumbnailUrl());
                        item.setPayload(browseResultIterator);
                        itemList.add(item);
                    }else{
                        item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT, ViewType.TYPE_NORMAL.ordinal());
                        item.setTitle(browseResultIterator.getTitleName());
                        item.setPayload(browseResultIterator);
                        itemList.add(item);
                    }
                }

                ItemId[] resultItems = browseResult.getBrowseResponse().getItemIds();

                for (ItemId resultIteratorId : resultItems) {

                    // Tracks get the play-icon layout with a per-row popup menu built from the
                    // track menu resource, which onMenuItemSelected handles.
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU, ViewType.TYPE_TRACK.ordinal());

                    item.setTitle(resultIteratorId.getTitleName());
                    String album = resultIteratorId.getAlbum();
                    String artist = resultIteratorId.getArtist();
                    boolean albumEmpty = TextUtils.isEmpty(album);
                    boolean artistEmpty = TextUtils.isEmpty(artist);
                    // The key line joins album and artist when both are present, for example "A /
                    // B", falls back to whichever one is non-empty, and is empty when both are
                    // empty.
                    if (!albumEmpty && !artistEmpty) {
                        item.setKey(album + " / " + artist);
                    } else if (!albumEmpty) {
                        item.setKey(album);
                    } else if (!artistEmpty) {
                        item.setKey(artist);
                    } else {
                        item.setKey("");
                    }
                    item.setContextMenuResId(ResourceIdsSetTwo.trackMenu);
                    item.setPayload(resultIteratorId);

                    itemList.add(item);
                }
            }
        }

        return itemList;
    }

    @Override
    protected String getHeaderTitle() {
        if (isAlbum) {
            return contentName;
        } else {
            return super.getHeaderTitle();
        }
    }

    @Override
    protected String getHeaderSubtitle() {
        // The album subtitle is the first loaded track's artist; before any data, or with no
        // tracks, the base subtitle is used.
        if (isAlbum && getBrowseSet() != null) {
            ItemId[] items = getBrowseSet().getBrowseResponse().getItemIds();
            if (items != null && items.length > 0) {
                return items[0].getArtist();
            } else {
                return super.getHeaderSubtitle();
            }
        } else {
            return super.getHeaderSubtitle();
        }
    }

    /**
     * The album header uses the passed thumbnail for both the main and the secondary image; it is
     * null when no thumbnail was passed.
     */
    @Override
    protected String getHeaderImageUrl() {
        return contentThumbnail;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return contentThumbnail;
    }

    @Override
    protected CharSequence getSubtitle() {
        if (!TextUtils.isEmpty(contentName)) {
            return contentName;
        } else {
            return super.getSubtitle();
        }
    }

    /**
     * The root gets the server menu. Other containers get the track menu only after the first page
     * has loaded at least one item, which is why getResultCount invalidates the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isRootContent()) {
            inflater.inflate(ResourceIdsSetTwo.rootMenu, menu);
        } else if (getBrowseSet() != null
                && getBrowseSet().getBrowseResponse() != null
                && getBrowseSet().getBrowseResponse().getItemIds() != null
                && getBrowseSet().getBrowseResponse().getItemIds().length > 0) {
            inflater.inflate(ResourceIdsSetTwo.trackMenu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Switching servers is asked of the host through a local broadcast rather than handled
        // here.
        if (itemId == ViewIds.switchServer) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.dlna.server_selection_fragment");
            intent.putExtra("com.solrovia.garrabex.dlna.extras.switch_server", true);

            broadcastManager.sendBroadcast(intent);
            return true;
        } else if (itemId == ViewIds.addToNextInQueue) {
            final Context context = getActivity();
            // Container data is stamped on the response before its items are queued. Only the
            // pages loaded so far are queued, not the whole container.
            updateContainerData();
            List<ItemId> metadata = Arrays.asList(getBrowseSet().getBrowseResponse().getItemIds());
            DLNASingleton.getInstance().addMetaDataToNextInQueue(context.getApplicationContext(), metadata, appSession.getActiveZone());
            return true;
        } else if (itemId == ViewIds.addToLastInQueue) {
            final Context context = getActivity();
            updateContainerData();
            List<ItemId> metadata = Arrays.asList(getBrowseSet().getBrowseResponse().getItemIds());
            DLNASingleton.getInstance().addMetaDataToLastInQueue(context.getApplicationContext(), metadata, appSession.getActiveZone());
            return true;
        } else if (itemId == ViewIds.showPlayQueue) {
            showPlayQueueDialog(0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Drawable getNavigationIcon() {
        if (isRootContent()) {
            // The root uses a dedicated navigation icon tinted with the theme's navigation icon
            // color.
            return ApplicationSingleton.combineResources(
                    getResources(),
                    ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconColor),
                    ResourceIds.rootNavigationIcon);
        } else {
            return super.getNavigationIcon();
        }
    }

    /**
     * Builds the browse task by reflection and hands it the DLNA manager, the broadcast manager,
     * the result and start action strings, and the content arguments. The class must have an
     * accessible no-argument constructor and must implement ResultListener and extend
     * PriorityAsyncTask, or a cast fails. Reflection failures are rethrown unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected PriorityAsyncTask createBackgroundTask(int progress, int visibility) {
        Class task = DLNASingleton.BrowseAsyncTask.class;

        ResultListener backgroundTask = null;
        try {
            backgroundTask = (ResultListener) task.newInstance();
            // The two ints are passed through to the setters shown, with visibility used as the
            // page limit and progress as the progress value.
            backgroundTask.setPageLimit(visibility);
            backgroundTask.setProgress(progress);
            backgroundTask.onDataReceived(getDlnaManager());
            backgroundTask.setLoader(getLocalBroadcastManager());
            backgroundTask.showError(getResultAction());
            backgroundTask.setFailureAction(getStartAction());
            backgroundTask.showData(buildContentArgs());
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException("InstantiationException while creating instance of ["
                    + task + "]", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException while creating instance of ["
                    + task + "]", e);
        }

        return (PriorityAsyncTask) backgroundTask;
    }

    @Override
    protected boolean onMenuItemSelected(final PopupMenu view, final MenuItem item,
                                         final ListItemConfig config, final int position) {
        Context context = (getActivity());
        // The payload is cast to ItemId without a check; only track rows set a context menu
        // resource, so only they reach this popup.
        ItemId itemId = ((ItemId) config.getPayload());
        int selectedItem = item.getItemId();
        if (selectedItem == ViewIds.addToNextInQueue) {
            updateContainerData();
            DLNASingleton.getInstance().addMetaDataItemToNextInQueue(context.getApplicationContext(), itemId, appSession.getActiveZone(), false);
        } else if (selectedItem == ViewIds.addToLastInQueue) {
            updateContainerData();
            DLNASingleton.getInstance().addMetaDataItemToLastInQueue(context.getApplicationContext(), itemId, appSession.getActiveZone());
        } else if (selectedItem == ViewIds.showPlayQueue) {
            // The row position minus the container count gives the track index within the item
            // array.
            showPlayQueueDialog(position - getBrowseSet().getBrowseResponse().getMaxContentIds());
            return true;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Only the dialog's state is saved, and only once a dialog has been created; the browse set
     * itself lives in the view model.
     */
    @Override
    protected void saveResultSet(Bundle outState, String outStateKey) {
        if (playQueueDialog != null) {
            outState.putBoolean("create_new_play_queue_dialog_showing", playQueueDialog.isShowing());
            outState.putInt("selected_track_position", selectedTrackPosition);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String intstanceKey) {
        // Reopens the dialog at the saved track when it was showing at save time.
        if (savedInstanceState.getBoolean("create_new_play_queue_dialog_showing", false)) {
            showPlayQueueDialog(savedInstanceState.getInt("selected_track_position", 0));
        }
    }

    @Override
    protected View createContentView(final Context context, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.solrovia.garrabex.dlna.content_fragment.reload_list_view");

        // Reloads the list when the checker thread reports changed content. It is registered here
        // and unregistered in onDestroyView, so it is active only while the view exists.
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.garrabex.dlna.content_fragment.reload_list_view")) {
                    reloadListView();
                }
            }
        };


        getLocalBroadcastManager().registerReceiver(reloadReceiver, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        getLocalBroadcastManager().unregisterReceiver(reloadReceiver);
        super.onDestroyView();
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Only shows a short load-failure toast; the list and the browse set are left unchanged.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks the row of the track now playing: the active zone must be busy or have a pending
     * request on the DLNA source, the manager must have a current item, and the row's item id must
     * equal that item's id. Container rows are never marked.
     */
    @Override
    protected boolean canSelectItem(ListItemConfig listItemConfig, int position) {
        if ((PlayerFacade.getInstance().isBusy(appSession.getActiveZone()) || PlayerFacade.getInstance().hasPending(appSession.getActiveZone()))
                && PlayerFacade.getInstance().getSource(appSession.getActiveZone()) == MediaSource.DLNA_MEDIA
                && DlnaManager.getInstance().getCurrentItem() != null
                && listItemConfig.getPayload() instanceof ItemId) {
            return ((ItemId)listItemConfig.getPayload()).getItemId().equals(DlnaManager.getInstance().getCurrentItem().getItemId());
        } else {
            return false;
        }
    }

    @Override
    protected boolean onItemSelectLongPress(ListItemConfig config, int position) {
        // Answers the adapter's selection query on each bind: true when the track's stream URL
        // cannot be played on the active zone; container rows are not handled.
        if (!(config.getPayload() instanceof ItemId)) {
            return false;
        }

        ItemId itemId = (ItemId) config.getPayload();

        String tag = itemId.getStreamUrl();
        PlaybackError error = playerManager.validatePlayback(tag, ApplicationSingleton.getInstance().getActiveZone());

        return (error != PlaybackError.NO_ERROR);
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig config) {
        // At the root, a container click forwards only its id and name, even for album containers,
        // so no album header or thumbnail is passed from the root.
        if (config.getPayload() instanceof BrowseContentId
                && contentId != null
                && contentId.equalsIgnoreCase("0")) {

            BrowseContentId browseResult = ((BrowseContentId) config.getPayload());

            Intent intent = new Intent();

            intent.setAction("com.solrovia.garrabex.dlna.track.content_fragment");
            intent.putExtra("com.solrovia.garrabex.dlna.extras.content_id", browseResult.getContentId());
            intent.putExtra("com.solrovia.garrabex.dlna.extras.content_name", browseResult.getTitleName());

            broadcastManager.sendBroadcast(intent);
            return;

        }
        if (config.getPayload() instanceof BrowseContentId) {
            BrowseContentId browseResult = ((BrowseContentId) config.getPayload());

            Intent intent = new Intent();

            intent.setAction("com.solrovia.garrabex.dlna.track.content_fragment");
            intent.putExtra("com.solrovia.garrabex.dlna.extras.content_id", browseResult.getContentId());
            intent.putExtra("com.solrovia.garrabex.dlna.extras.content_name", browseResult.getTitleName());
            // Album containers also pass their thumbnail and the album flag, so the next fragment
            // shows the album header.
            if( config.getViewType() == ViewType.TYPE_ALBUM.ordinal()) {
                intent.putExtra("com.solrovia.garrabex.dlna.extras.content_thumbnail", browseResult.getThumbnailUrl());
                intent.putExtra("com.solrovia.garrabex.dlna.extras.is_album", true);
            }

            broadcastManager.sendBroadcast(intent);
        } else if (config.getPayload() instanceof ItemId && config.getPayload() != null
                && ((ItemId) config.getPayload()).getStreamUrl() != null) {
            // Starting playback of a track
            startTrack(position - getBrowseSet().getBrowseResponse().getMaxContentIds(), config);
        }
    }

    /**
     * Starts playback only when a server is selected, and returns false otherwise. It passes the
     * current offset, the content arguments, the preview flag and whether more pages may still
     * load, so playback can continue past the loaded items.
     */
    private boolean playItems(ItemId[] items, int start, boolean preview) {
        DLNASingleton helper = DLNASingleton.getInstance();

        boolean attached = dlnaManager.getSelectedServer() != null;
        if (attached) {
            return helper.startPlayback(getLocalBroadcastManager(), items, start, getOffset(), buildContentArgs(), false, preview, !noMoreData);
        } else {
            return false;
        }

    }

    /**
     * Exact match on "0"; a null id is never the root.
     */
    private boolean isRootContent() {
        return (contentId != null && contentId.contentEquals("0"));
    }

    /**
     * Writes the container's id, name and thumbnail into the response before its items are queued
     * or played. A missing name falls back to the first item's album, and a missing thumbnail to
     * its album art URI; nothing is written when no items are loaded.
     */
    private void updateContainerData() {
        if (getBrowseSet() != null && getBrowseSet().getBrowseResponse() != null
                && getBrowseSet().getBrowseResponse().getItemIds() != null && getBrowseSet().getBrowseResponse().getItemIds().length > 0) {
            String containerName = contentName;
            String containerThumbnail = contentThumbnail;
            ItemId itemId = getBrowseSet().getBrowseResponse().getItemIds()[0];

            if (itemId != null) {
                if (StringUtils.isEmpty(containerName)) {
                    containerName = itemId.getAlbum();
                }

                if (StringUtils.isEmpty(containerThumbnail)) {
                    containerThumbnail = itemId.getAlbumArtUri();
                }
            }

            getBrowseSet().getBrowseResponse().setContainerDataForPreset(contentId, containerName, containerThumbnail);
        }
    }

    @SuppressWarnings("deprecation")
    private void showPlayQueueDialog(final int trackPosition) {

        // Any earlier dialog is dismissed first, so at most one play-queue dialog exists.
        if (playQueueDialog != null) {
            playQueueDialog.dismiss();
            playQueueDialog = null;
        }

        selectedTrackPosition = trackPosition;

        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());

        dialogBuilder.setTitle(StringResourceIds.playQueueTitle);
        dialogBuilder.setMessage(StringResourceIds.playQueueMessage);

        dialogBuilder.setCancelable(true);
        // The first press of the search key is consumed so it does not act while the dialog is
        // open; repeats and other keys pass through.
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        dialogBuilder.setNegativeButton(StringResourceIds.cancelButton, null);

        // Confirming plays the loaded items from the chosen track in preview mode.
        dialogBuilder.setPositiveButton(StringResourceIds.playButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateContainerData();
                playItems(getBrowseSet().getBrowseResponse().getItemIds(), trackPosition, true);
            }
        });

        playQueueDialog = dialogBuilder.create();
        playQueueDialog.show();
    }

    private void openNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.dlna.now_playing_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * The browse set lives on the view model's contentSet field, and all merging and reading goes
     * through these accessors.
     */
    protected BrowseContentSuperSet getBrowseSet() {
        return ((BrowseContent) viewModel).contentSet;
    }

    protected void setBrowseSet(final BrowseContentSuperSet set) {
        ((BrowseContent) viewModel).contentSet = set;
    }

    protected Object getDlnaManager() {
        return DlnaManager.getInstance();
    }

    /**
     * Arguments for the browse task and playback: the container id and the number of rows already
     * listed.
     */
    protected Object buildContentArgs() {
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.dlna.extras.content_id", contentId);
        args.putInt("list_data_count", getItemCount());
        return args;
    }

    @Override
    protected Object getSavedResultSet() {
        return ((BrowseContent) viewModel).contentSet;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (checkerThread == null) {
            checkerThread = new ConnectionCheckerThread(broadcastManager);
            checkerThread.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling while the fragment is not visible; onStart creates a new thread because
        // the field is cleared here.
        if (checkerThread != null) {
            checkerThread.stopChecking();
            checkerThread = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (checkerThread != null) {
            checkerThread.stopChecking();
            checkerThread = null;
        }

        // Dismissing here keeps the dialog's window from outliving the fragment.
        if (playQueueDialog != null) {
            playQueueDialog.dismiss();
            playQueueDialog = null;
        }
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.secondaryLayoutId;
    }

    /**
     * Plays the loaded tracks from the given index unless the same track is already playing or
     * pending on the DLNA source for the active zone, in which case the now-playing screen is
     * opened instead.
     */
    protected void startTrack(int position, ListItemConfig config) {
        PlayerFacade playerManager = PlayerFacade.getInstance();

        ItemId itemId = (ItemId) config.getPayload();

        // If we have already selected this item, we should just open the Now Playing screen
        boolean selectingAlreadyPlayingTrack = false;

        if ((playerManager.hasPending(appSession.getActiveZone()) || playerManager.isBusy(appSession.getActiveZone()))
                && playerManager.getSource(appSession.getActiveZone()) == MediaSource.DLNA_MEDIA
                && dlnaManager.getCurrentItem() != null
                && dlnaManager.getCurrentItem().getItemId().equals(itemId.getItemId())) {
            // Selected the same track as the PlayerFacade so no need to run the track again
                selectingAlreadyPlayingTrack = true;
        }

        if (!selectingAlreadyPlayingTrack) {
            // Container data is stamped first so the queued items carry the container name and
            // thumbnail.
            updateContainerData();
            playItems(getBrowseSet().getBrowseResponse().getItemIds(), position, false);
        } else {
            openNowPlaying();
        }
    }
}
