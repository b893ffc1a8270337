/*
 * Shows the DLNA play queue of the active zone as a drag-sort list where the user can reorder
 * rows, swipe a row away with undo, clear the whole queue, or pick a track to play. The base list
 * fragment runs FetchQueueTask, which reads the queue off the main thread and broadcasts it under
 * getResultAction(); getResultCount then stores the array in queueItems and toItemList turns it
 * into rows. Reorders and undos call DlnaManager directly and then reloadQueue rebuilds the rows
 * on the spot. Removal goes through RemoveTrackTask, whose broadcast reaches the receiver
 * registered in createContentView and unregistered in onDestroyView. queueItems is the shared
 * snapshot whose indexes must line up with list positions.
 */
package app.dlna.nowplaying;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.dlna.ui.DLNASingleton;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaErrorType;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

public class DlnaNowPlayingQueueFragment extends MediaListFragment implements PlayerEventListener {
    /**
     * Used here only for getActiveZone(), which is read again at each call rather than cached, so
     * each zone-scoped call targets whichever zone is active at that moment.
     */
    private ApplicationSingleton playerController;
    private DlnaManager dlnaManager;
    /**
     * Player facade that is asked for busy, pending, source and current-track state of a zone; it
     * is also where this fragment registers for player events.
     */
    private PlayerFacade playbackState;

    protected CoordinatorLayout coordinatorLayout;

    private BroadcastReceiver queueReceiver;
    private boolean headerShown;

    /**
     * The one clear-queue confirmation dialog, kept so it can be replaced when shown again,
     * dismissed in onDestroy, and have its showing state saved.
     */
    private AlertDialog clearQueueDialog;

    /**
     * Snapshot of the queue whose indexes match row positions; the remove listener and startTrack
     * index into it, so it is replaced whenever the manager's queue changes.
     */
    private ItemId[] queueItems;

    /**
     * Applies a drag to the manager by index, then rebuilds from the manager instead of moving the
     * row locally, so the list shows the order the manager actually holds; dragging row 2 to row 0
     * calls moveItem(2, 0).
     */
    private DragSortListView.DropListener dropListener =
        new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                dlnaManager.moveItem(from, to);
                reloadQueue();
            }
        };

    private DragSortListView.RemoveListener removeListener =
        new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // Guards against an index that queueItems cannot hold, such as when the array is
                // shorter than the list the user swiped.
                if (which >= 0 && which < queueItems.length) {
                    ItemId itemToRemove = queueItems[which];
                    // The playing track may only be removed when the player is ready to skip away
                    // from it; otherwise a toast is shown and reloadQueue redraws the list from
                    // the unchanged queue so the swiped row comes back.
                    boolean currentlyPlayingTrack = isCurrentlyPlaying(itemToRemove, which);
                    boolean weAreReadyToSkipTracks = playbackState.isReadyToSkipTracks(playerController.getActiveZone());

                    Context context = getActivity();
                    if (currentlyPlayingTrack && !weAreReadyToSkipTracks) {
                        Toast.makeText(context.getApplicationContext(), StringResourceIds.cannotRemovePlayingTrack, Toast.LENGTH_SHORT).show();
                        reloadQueue();
                    } else {
                        // Removal runs off the main thread; its outcome arrives as the
                        // tracks_removed broadcast handled by queueReceiver, which reloads the
                        // list and offers undo.
                        new RemoveTrackTask(which, getLocalBroadcastManager()).execute();
                    }
                }
            }
        };

    private int getHeaderResId() {
        return StringResourceIds.queueSectionHeader;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dlnaManager = DlnaManager.getInstance();
        playerController = ApplicationSingleton.getInstance();
        playbackState = PlayerFacade.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The metadata listener is added for the zone that is active at this moment, mirroring
        // the remove in onPause.
        playbackState.addMetadataListenerForZone(this, playerController.getActiveZone());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the add in onResume, so the fragment only receives player events while resumed.
        playbackState.removeMetadataListenerForZone(this, playerController.getActiveZone());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissed and dropped so no dialog window outlives the fragment; restoreResultSet builds
        // a fresh one from the saved flag.
        if (clearQueueDialog != null) {
            clearQueueDialog.dismiss();
            clearQueueDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops queue broadcasts from calling reloadQueue after the view is
        // gone.
        getLocalBroadcastManager().unregisterReceiver(queueReceiver);

        // The list listeners are cleared so the list view no longer holds the anonymous listeners,
        // which reference this fragment.
        if (getListView() != null) {
            DragSortListView dslv = (DragSortListView) getListView();
            dslv.setDropListener(null);
            dslv.setRemoveListener(null);
        }

        super.onDestroyView();
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false);
        ((TextView) emptyView).setText(StringResourceIds.emptyQueue);
        return emptyView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIdsSetTwo.nowPlayingQueueMenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The clear-queue item only opens the confirmation dialog; the queue is cleared from the
        // dialog's positive button.
        if (id == ViewIds.clearQueue) {
            showClearQueueDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPlayerEvent(ZoneId zoneId, MediaSource source, PlayerEvent playerEvent) {
        // A DLNA play start in the active zone refreshes the list and prepares the adapter again;
        // an end-of-track event from any zone or source only refreshes. Exceptions thrown here are
        // printed rather than passed back to the caller of onPlayerEvent.
        try {
            if (zoneId == playerController.getActiveZone() && source == MediaSource.DLNA_MEDIA &&
                    playerEvent == PlayerEvent.PLAY_STARTED) {
                refreshList(false);
                prepareAdapter();
            } else if (playerEvent == PlayerEvent.END_OF_TRACK) {
                refreshList(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.nowPlayingQueueTitle);
    }

    @Override
    protected boolean shouldShowSecondaryImage() {
        return true;
    }

    @Override
    protected boolean shouldShowHeader() {
        // The header getters below call getCurrentItem() without a null check, so they need the
        // same non-null current item that this method tests.
        return (dlnaManager.getCurrentItem() != null);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.queueTheme;
    }

    @Override
    protected String getHeaderTitle() {
        // Title, album and artist of the manager's current item fill the header; both header
        // images use the same album art URI.
        return dlnaManager.getCurrentItem().getTitleName();
    }

    @Override
    protected String getHeaderDetail() {
        return dlnaManager.getCurrentItem().getAlbum();
    }

    @Override
    protected String getHeaderSubtitle() {
        return dlnaManager.getCurrentItem().getArtist();
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return dlnaManager.getCurrentItem().getAlbumArtUri();
    }

    @Override
    protected String getHeaderImageUrl() {
        return dlnaManager.getCurrentItem().getAlbumArtUri();
    }

    private boolean shouldShowHeader3() {
        return false;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.dlna.now_playing_queue_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        // FetchQueueTask sends this action together with the fetched array on success.
        return "com.solrovia.garrabex.dlna.now_playing_queue_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "DlnaNowPlayingQueueFragment";
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.queueListLayout;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return 0;
    }

    /**
     * Returns an empty list for null input. Each ItemId becomes a draggable row carrying the item
     * as its data, so clicks and canSelectItem can read it back; a null title becomes "".
     */
    @Override
    protected List toItemList(Object input) {
        ArrayList<ListItemConfig> list = new ArrayList<>();
        ItemId[] items;
        ListItemConfig config;

        if (input != null) {
            items = (ItemId[]) input;
            int size = items.length;

            // The section header row is added at most once per fragment, as headerShown records,
            // and only when shouldShowHeader3 allows it.
            if (!headerShown && size > 0 && shouldShowHeader3()) {
                config = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                String sectionHeaderString = getResources().getString(getHeaderResId());
                config.setTitle(sectionHeaderString.toUpperCase(Locale.getDefault()));
                config.setSelectable(false); // not selectable
                list.add(config);
                headerShown = true;
            }

            for (int i = 0; i < size; i++) {
                String title = items[i].getTitleName() != null ? items[i].getTitleName() : "";
                config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_DRAG);
                config.setImageUrl(items[i].getAlbumArtUri());
                config.setTitle(title);

                String album = items[i].getAlbum();
                String artist = items[i].getArtist();
                boolean noAlbum = TextUtils.isEmpty(album);
                boolean noArtist = TextUtils.isEmpty(artist);

                // The subtitle joins whichever parts are present: album "Blue" with artist "Ann"
                // gives "Blue / Ann", artist alone gives "Ann", and neither gives "".
                if (!noAlbum && !noArtist) {
                    config.setSubtitle(album + " / " + artist);
                } else if (!noAlbum) {
                    config.setSubtitle(album);
                } else if (!noArtist) {
                    config.setSubtitle(artist);
                } else {
                    config.setSubtitle("");
                }

                config.setData(items[i]);
                list.add(config);
            }
        }

        return list;
    }

    @Override
    protected boolean canSelectItem(ListItemConfig dataItem, int position) {
        // Marks a row only when it is the track playing at that exact position, so a copy of the
        // same track elsewhere in the queue is not highlighted.
        return isCurrentlyPlaying((ItemId) dataItem.getData(), position);
    }

    @Override
    protected void onSecondaryImageClick() {
        goBack();
    }

    @Override
    protected int getDefaultLimit() {
        return 100;
    }

    @Override
    protected void handleTaskStarted(Intent overrideIntent) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Appends to any array already held instead of replacing it; the return counts only this
        // batch and is 0 when the ResultSet extra is absent.
        ItemId[] tempQueueItems = (ItemId[]) intent.getSerializableExtra("ResultSet");
        if (queueItems != null) {
            queueItems = ArrayUtils.concat(queueItems, tempQueueItems);
        } else {
            queueItems = tempQueueItems;
        }
        return (tempQueueItems == null) ? 0 : tempQueueItems.length;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Re-shows the confirmation dialog when it was showing at save time, since onDestroy
        // dismissed the old one.
        queueItems = (ItemId[]) savedInstanceState.getSerializable(key);
        boolean clearQueueDialogShowing = savedInstanceState.getBoolean("clear_queue_dialog_showing", false);
        if (clearQueueDialogShowing) {
            showClearQueueDialog();
        }
    }

    @Override
    protected Object getSavedResultSet() {
        return queueItems;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, queueItems);
        // The flag is only written when a dialog exists; otherwise restoreResultSet reads its
        // default of false.
        if (clearQueueDialog != null) {
            outState.putBoolean("clear_queue_dialog_showing", clearQueueDialog.isShowing());
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int index, int limit) {
        // index and limit are ignored: the whole queue is fetched in one pass, matching the
        // NoMoreData flag that FetchQueueTask sets.
        return new FetchQueueTask(getResultAction(), getLocalBroadcastManager());
    }

    protected void scrollToCurrentTrack() {
        final ListView listView = getListView();

        // The current index is read when the runnable runs, 300 ms later, not when it is posted.
        listView.postDelayed(new Runnable() {
            public void run() {
                // One is added to the manager's index, so current index 4 scrolls to list position
                // 5.
                final int selectedIndex = dlnaManager.getCurrentIndex() + 1;
                listView.smoothScrollToPositionFromTop(selectedIndex, 0);
            }
        }, 300);
    }

    @Override
    protected View createContentView(Context context, ViewGroup root, Bundle savedInstanceState) {
        View view = super.createContentView(context, root, savedInstanceState);

        // Anchor for the undo snackbar shown by showRemovedSnackbar.
        coordinatorLayout = (CoordinatorLayout) view.findViewById(ViewIds.coordinatorLayout);

        DragSortListView dslv = (DragSortListView) getListView();
        // Caps how fast the list auto-scrolls while a row is dragged near an edge.
        dslv.setMaxScrollSpeed(2);
        dslv.setDropListener(dropListener);
        dslv.setRemoveListener(removeListener);

        // Listen for queue change notifications
        IntentFilter queueFilter = new IntentFilter();
        queueFilter.addAction("com.solrovia.garrabex.sdk.dlna.now_playing_queue_tracks_loaded");
        queueFilter.addAction("com.solrovia.garrabex.sdk.dlna.now_playing_queue_tracks_removed");
        queueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.solrovia.garrabex.sdk.dlna.now_playing_queue_tracks_loaded")) {
                    // A loaded-queue broadcast only rebuilds the rows from the manager.
                    reloadQueue();
                } else if (action.equals("com.solrovia.garrabex.sdk.dlna.now_playing_queue_tracks_removed")) {
                    // Nothing is done, not even a reload, when getView() returns null.
                    if (getView() == null) {
                        return;
                    }

                    reloadQueue();

                    // These extras come from RemoveTrackTask; a missing position reads as 0 and a
                    // missing success flag as false.
                    SongInfo songInfo = (SongInfo) intent.getSerializableExtra("com.solrovia.garrabex.dlna.extras.metadata");
                    boolean isSuccess = intent.getBooleanExtra("com.solrovia.garrabex.dlna.extras.is_success", false);
                    int position = intent.getIntExtra("com.solrovia.garrabex.dlna.extras.position", 0);
                    // Without metadata for the removed track there is nothing to offer as undo, so
                    // the receiver stops after the reload.
                    if (songInfo == null) {
                        return;
                    }

                    // The undo snackbar is shown before the success flag is checked, so it appears
                    // for failed removals too.
                    showRemovedSnackbar((ItemId) songInfo, position);
                    if (isSuccess) {
                        return;
                    }

                    // On a failed removal the whole queue is cleared and the same pop action as
                    // the clear-queue dialog is broadcast.
                    Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.trackRemoveFailed, Toast.LENGTH_SHORT).show();
                    dlnaManager.clearPlayQueue(playerController.getActiveZone());

                    Intent returnIntent = new Intent();
                    returnIntent.setAction("pop_now_playing_queue_now_playing_fragment");
                    getLocalBroadcastManager().sendBroadcast(returnIntent);
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(queueReceiver, queueFilter);
        return view;
    }

    private void showClearQueueDialog() {
        // Dismissing any earlier dialog keeps at most one shown and keeps the field pointing at
        // the visible one.
        if (clearQueueDialog != null) {
            clearQueueDialog.dismiss();
            clearQueueDialog = null;
        }

        final Activity activity = getActivity();
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);
        builder.setTitle(StringResourceIds.clearQueueDialogTitle);
        builder.setMessage(StringResourceIds.clearQueueDialogMessage);
        builder.setCancelable(true);
        // Consumes only the first press of the search key, returning true for a non-repeated
        // KEYCODE_SEARCH; every other key is left to the dialog's normal handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(StringResourceIds.clearQueueDialogCancel, null);
        builder.setPositiveButton(StringResourceIds.clearQueueDialogConfirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming clears the active zone's queue, shows a toast and broadcasts the pop
                // action; the dialog itself changes no list rows.
                dlnaManager.clearPlayQueue(playerController.getActiveZone());
                Toast.makeText(activity.getApplicationContext(), StringResourceIds.queueCleared,
                        Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setAction("pop_now_playing_queue_now_playing_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        });

        clearQueueDialog = builder.create();
        clearQueueDialog.show();
    }

    /**
     * Shows a snackbar for a removed track with an action that puts it back at its position.
     *
     * @param track the removed track
     * @param position the position the track was removed from
     */
    private void showRemovedSnackbar(final ItemId track, final int position) {
        // Skipped when the fragment is not added, since getString needs an attached fragment and
        // the remove broadcast can arrive later.
        if (isAdded()) {
            final String snackText = String.format(getString(StringResourceIds.trackRemovedFormat), track.getTitleName());

            Snackbar.make(coordinatorLayout, snackText, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE)
                .setAction(StringResourceIds.undo, new View.OnClickListener() {
                    // Per-snackbar state: clicks within 300 ms of the previous one are ignored,
                    // and the undone flag lets insertAt run at most once. A click at 1000 ms
                    // reinserts, one at 1200 ms returns early, and any later click finds undone
                    // set.
                    private long lastClick = 0;
                    private boolean undone = false;

                    public void onClick(View v) {
                        long time = SystemClock.uptimeMillis();
                        if ((time - lastClick) < 300) {
                            return;
                        }

                        lastClick = time;

                        if (!undone) {
                            undone = true;
                            // Reinserts at the index the track was removed from, then rebuilds the
                            // rows from the manager.
                            dlnaManager.insertAt(track, position, playerController.getActiveZone());
                            reloadQueue();
                        }
                    }
                }).show();
        }
    }

    /**
     * Rebuilds the list from the DLNA manager's current queue.
     */
    private void reloadQueue() {
        // Reads the manager synchronously on the calling thread, unlike FetchQueueTask, and
        // replaces queueItems outright so its indexes match the new rows.
        List<ItemId> items = dlnaManager.getPlayQueueItems();
        ItemId[] itemsArray = items.toArray(new ItemId[items.size()]);

        queueItems = itemsArray;
        setItems2(toItemList(queueItems));
    }

    /**
     * Checks whether the given queue item is the DLNA track currently playing in the active zone.
     * 
     * @param metaData queue item being checked
     * @param position position of the queue item
     * @return whether the queue item is currently playing
     */
    private boolean isCurrentlyPlaying(ItemId metaData, int position) {
        // True only when the zone is busy or has a pending play, its source is DLNA, the manager
        // has a current item, the player's song URI equals the item's stream URL ignoring case,
        // and the manager's current index equals position; any null along the way gives false.
        if (playbackState.isBusy(playerController.getActiveZone()) ||
                playbackState.hasPending(playerController.getActiveZone())) {
            if (playbackState.getSource(playerController.getActiveZone()) == MediaSource.DLNA_MEDIA) {
                if (dlnaManager.getCurrentItem() != null) {
                    SongInfo currentTrack = playbackState.getCurrentSource(playerController.getActiveZone());

                    if (currentTrack != null &&
                            metaData.getStreamUrl() != null &&
                            currentTrack.getSongURI() != null &&
                            currentTrack.getSongURI().equalsIgnoreCase(metaData.getStreamUrl()) &&
                            dlnaManager.getCurrentIndex() == position) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Navigates back.
     */
    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Tapping the track that is already playing goes back instead of restarting it; any other tap
     * starts playback of queueItems from selectedPosition.
     */
    protected void startTrack(int selectedPosition, ListItemConfig listItem) {
        PlayerFacade playerFacade = PlayerFacade.getInstance();
        boolean selectingAlreadyPlayingTrack = false;
        ItemId selectedTrack = (ItemId) listItem.getData();

        if (playerFacade.hasPending(playerController.getActiveZone()) ||
                playerFacade.isBusy(playerController.getActiveZone())) {
            if (playerFacade.getSource(playerController.getActiveZone()) == MediaSource.DLNA_MEDIA) {
                if (dlnaManager.getCurrentItem() != null) {
                    // The match uses item ids only and ignores the row position, unlike
                    // isCurrentlyPlaying.
                    if (dlnaManager.getCurrentItem().getItemId().equals(selectedTrack.getItemId())) {
                        selectingAlreadyPlayingTrack = true;
                    }
                }
            }
        }

        if (!selectingAlreadyPlayingTrack) {
            DLNASingleton.getInstance().startPlayback(getLocalBroadcastManager(), queueItems, selectedPosition, -1, null, true,
                false, false);
        } else {
            goBack();
        }
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id,
            final ListItemConfig listItem) {
        // handle click - start playback on this item
        if (listItem.getData() instanceof ItemId &&
                ((ItemId) listItem.getData()).getStreamUrl() != null) {
            startTrack(position, listItem);
        }
    }

    /**
     * Static, so it holds no reference to the fragment and reports only through the local
     * broadcast manager it is given.
     */
    private static class FetchQueueTask extends MediumPriorityAsyncTask<Void, Void, DlnaErrorType> {
        private final String resultAction;
        private final LocalBroadcastManager callback;
        private ItemId[] fetchedItems;

        FetchQueueTask(String resultAction, LocalBroadcastManager callback) {
            this.resultAction = resultAction;
            this.callback = callback;
        }

        @Override
        protected DlnaErrorType doInBackground(Void... params) {
            // The result is always SUCCESS here; the failure branch in deliverResult depends only
            // on the fetched array.
            DlnaErrorType result = DlnaErrorType.SUCCESS;
            List<ItemId> itemsList = DlnaManager.getInstance().getPlayQueueItems();
            this.fetchedItems = itemsList.toArray(new ItemId[itemsList.size()]);
            return result;
        }

        @Override
        protected void onPostExecute(DlnaErrorType result) {
            deliverResult(result);
        }

        /**
         * On success the items go out under resultAction with NoMoreData set to true, so no
         * further pages are asked for; otherwise the pop action is broadcast instead.
         */
        protected void deliverResult(DlnaErrorType result) {
            Intent dataIntent = new Intent();
            if (result == DlnaErrorType.SUCCESS && fetchedItems != null) {
                dataIntent.setAction(resultAction);
                dataIntent.putExtra("ResultSet", fetchedItems);
                dataIntent.putExtra("NoMoreData", true);
            } else {
                dataIntent.setAction("com.solrovia.garrabex.dlna.pop_now_playing_queue_fragment");
            }

            callback.sendBroadcast(dataIntent);
        }
    }

    /**
     * Static task that removes by index in the active zone and echoes that index back, so the undo
     * snackbar can reinsert the track where it was.
     */
    private static class RemoveTrackTask extends MediumPriorityAsyncTask<Void, Void, Pair<SongInfo, Boolean>> {
        private final int position;
        private final LocalBroadcastManager callback;

        RemoveTrackTask(int position, LocalBroadcastManager callback) {
            this.position = position;
            this.callback = callback;
        }

        @Override
        protected Pair<SongInfo, Boolean> doInBackground(Void... params) {
            // removeItem returns the removed track's metadata paired with a success flag, and both
            // go into the broadcast extras.
            return DlnaManager.getInstance().removeItem(position, ApplicationSingleton.getInstance().getActiveZone());
        }

        @Override
        protected void onPostExecute(Pair<SongInfo, Boolean> result) {
            deliverResult(result);
        }

        protected void deliverResult(Pair<SongInfo, Boolean> result) {
            // The superclass onPostExecute runs before the broadcast is built.
            super.onPostExecute(result);

            Intent intent = new Intent();
            // The Boolean goes in as a Serializable extra, and the receiver reads it back with
            // getBooleanExtra.
            intent.putExtra("com.solrovia.garrabex.dlna.extras.metadata", (Serializable) result.first);
            intent.putExtra("com.solrovia.garrabex.dlna.extras.is_success", (Serializable) result.second);
            intent.putExtra("com.solrovia.garrabex.dlna.extras.position", position);
            intent.setAction("com.solrovia.garrabex.sdk.dlna.now_playing_queue_tracks_removed");

            callback.sendBroadcast(intent);
        }
    }
}
