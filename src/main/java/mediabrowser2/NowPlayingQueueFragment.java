/*
 * Shows the active zone's local-media play queue as a drag-sort list. Users can reorder by
 * dragging, remove a row with an undo snackbar, or tap a row to play from it, and a header shows
 * the current track's name, artist, album and artwork. Every queue change goes through settings
 * first, then reloadQueue copies settings.getQueue() into the media list and buildQueueItems turns
 * each non-null SongInfo into a row. The fragment listens for player events only between onResume
 * and onPause, and a PLAY_STARTED event for the active zone's local media rebuilds the header.
 */
package mediabrowser2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import app.dialog2.MediaBrowser;
import app.localmedia.MediaCategory;
import app.mediabrowser.AbsMediaLoaderFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import java.util.ArrayList;
import java.util.List;

public class NowPlayingQueueFragment extends AbsMediaLoaderFragment implements PlayerEventListener
{
    /**
     * Assigned in createContentView and used as the snackbar anchor, so it is null until the
     * content view has been created.
     */
    protected CoordinatorLayout coordinatorLayout;

    /**
     * Moves the track in settings and then rebuilds the rows from the stored queue, so the list
     * shows the order settings holds rather than the order the drag left behind.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            new StringBuilder().append("onDrop - from: ").append(from).append(", to: ").append(to);

            // Without the reorder permission the drop returns before settings is touched, and the
            // queue keeps its old order.
            if (!getPermissionHelper().checkPermissions(StringResourceIds.reorderQueue))
            {
                return;
            }

            settings.moveTrack(from, to);
            reloadQueue();
        }
    };

    /**
     * Handles a row removed from the list by deleting that index from the settings queue and
     * offering an undo snackbar.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener()
    {
        @Override
        public void remove(int which)
        {
            new StringBuilder().append("onRemove - which: ").append(which);

            List<SongInfo> itemList = getMediaList();

            // An index outside the media list is ignored without any message.
            if (which >= 0 && which < itemList.size())
            {
                SongInfo songInfo = itemList.get(which);
                // isNowPlaying also requires the row index to equal settings' current index, so a
                // second copy of the playing song elsewhere in the queue counts as not current.
                boolean currentlyPlayingTrack = isNowPlaying(songInfo.getSongURI(), which);

                boolean weAreReadyToSkipTracks = player.isActive(deviceManager.getActiveZone());

                new StringBuilder().append("onRemove - which: ").append(which).append(", currentlyPlayingTrack: ").append(currentlyPlayingTrack)
                        .append(", weAreReadyToSkipTracks: ").append(weAreReadyToSkipTracks);

                Context context = getActivity();
                // Removal is refused only for the playing row while the player is inactive on the
                // active zone. The playing row with an active player, or any other row, goes on to
                // removal.
                if (currentlyPlayingTrack && !weAreReadyToSkipTracks)
                {
                    // don't support removing the currently playing track
                    Toast.makeText(context.getApplicationContext(), StringResourceIds.cannotRemoveCurrentTrack, Toast.LENGTH_SHORT).show();
                    reloadQueue(); // needed to reset the view back to what it was
                    return;
                }

                // The pair holds the removed song, which may be null, and a success flag. The
                // queue is reloaded before either is checked, so the view matches settings
                // whatever the outcome.
                Pair<SongInfo, Boolean> result = settings.removeTrack(which, deviceManager.getActiveZone());
                reloadQueue();

                SongInfo removed = result.first;
                boolean removeSuccessful = result.second;

                // A null removed song shows neither the snackbar nor the failure toast.
                if (removed != null)
                {
                    // The undo action reinserts the song at the original index `which`.
                    showRemoveSnackbar(removed, which);

                    // show error message
                    if (!removeSuccessful)
                    {
                        Toast.makeText(context.getApplicationContext(), StringResourceIds.removeTrackFailed, Toast.LENGTH_SHORT).show();

                        // close the UI
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.mediabrowser.pop_now_playing");
                        getLocalBroadcastManager().sendBroadcast(intent);
                    }
                }
            }
        }
    };

    @Override
    protected int getDefaultIconResId()
    {
        // Holds the resource id resolved in onAttach, which is 0 before attachment or when the
        // theme attribute does not resolve.
        return themeResId;
    }

    private String getArtworkUri()
    {
        PlayerFacade player = PlayerFacade.getInstance();
        String uri = player.getAlbumArtUri(deviceManager.getActiveZone());

        if (uri == null || uri.contentEquals(""))
        {
            // just use the default
            uri = null;
        }
        else
        {
            // prefix the path with the file scheme up to Android 9
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            {
                uri = "file://" + uri;
            }
        }

        return uri;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater)
    {
        // Inflated with no parent, and the cast requires the layout's root view to be a TextView.
        View v = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        ((TextView)v).setText(StringResourceIds.emptyQueue);

        return v;
    }

    @Override
    protected String getCategoryId()
    {
        // Also serves as the key under which loadMediaItems records its load timestamp.
        return "com.solrovia.garrabex.mediabrowser.NowPlayingQueueFragment";
    }

    @Override
    protected ArrayList loadMediaItems()
    {
        // A stale load first records a fresh timestamp for this category, then returns the
        // settings queue. The cast throws ClassCastException if settings returns a list that is
        // not an ArrayList.
        if (isDataStale())
        {
            MediaBrowser browser = MediaBrowser.getInstance();
            browser.recordTimestamp(getCategoryId());
        }

        return (ArrayList) settings.getQueue();
    }

    @Override
    public void onPlayerEvent(ZoneId zoneId, MediaSource mediaSourceObj, PlayerEvent event)
    {
        // Zones are compared by reference. Events for other zones or other media sources are
        // ignored, and only PLAY_STARTED refreshes the header.
        if (zoneId == deviceManager.getActiveZone() && mediaSourceObj == MediaSource.LOCAL_MEDIA)
        {
            if (event == PlayerEvent.PLAY_STARTED)
            {
                reinitializeHeader();
            }
        }
    }

    @Override
    protected String getHeaderImageUrl()
    {
        return getArtworkUri();
    }

    @Override
    protected String getHeaderSecondaryImageUrl()
    {
        // The secondary image uses the same artwork URI as the primary one.
        return getArtworkUri();
    }

    @Override
    protected String getHeaderTitle()
    {
        // Each header getter asks the player for the current source again and falls back to an
        // empty string. shouldShowHeader returns false in exactly that no-track case.
        String header = "";

        SongInfo currentTrack = player.getCurrentSource(deviceManager.getActiveZone());
        if (currentTrack != null)
        {
            header = currentTrack.getSongName();
        }

        return header;
    }

    @Override
    protected String getHeaderSubtitle()
    {
        String subtitle = "";
        SongInfo currentTrack = player.getCurrentSource(deviceManager.getActiveZone());
        if (currentTrack != null)
        {
            subtitle = currentTrack.getArtistName();
        }

        return subtitle;
    }

    @Override
    protected String getHeaderDetail()
    {
        // Despite its name, this variable carries the album name.
        String subtitle = "";
        SongInfo currentTrack = player.getCurrentSource(deviceManager.getActiveZone());
        if (currentTrack != null)
        {
            subtitle = currentTrack.getAlbumName();
        }

        return subtitle;
    }

    @Override
    protected boolean shouldShowHeader()
    {
        SongInfo currentTrack = player.getCurrentSource(deviceManager.getActiveZone());
        return currentTrack != null;
    }

    @Override
    public void onResume()
    {
        new StringBuilder().append("onResume this [").append(this).append("]");
        super.onResume();

        // The list is reloaded only when an adapter already exists to receive the new rows.
        if (isDataStale() && hasAdapter())
        {
            reloadListView();
        }

        // listen for player events of the active zone
        reinitializeHeader();
        // Registration and the unregistration in onPause both use the zone that is active at the time
        // of the call. They pair up only if the active zone has not changed in between.
        player.registerListener(this, deviceManager.getActiveZone());
    }

    @Override
    public void onPause()
    {
        new StringBuilder().append("onPause this [").append(this).append("]");
        super.onPause();

        // stop listening for player events
        player.unregisterListener(this, deviceManager.getActiveZone());
    }

    private void reloadQueue()
    {
        // Copying the list means later changes in settings do not alter the displayed media list
        // until the next reloadQueue.
        List<SongInfo> queue = settings.getQueue();

        ArrayList<SongInfo> copy = new ArrayList<SongInfo>(queue);
        setMediaList(copy);

        List<Object> items = buildQueueItems();
        if (items != null)
        {
            setItems2(items);
        }
    }

    private void showRemoveSnackbar(SongInfo song, int location)
    {
        // The message is the trackRemoved string formatted with the song name.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, String.format(getString(StringResourceIds.trackRemoved), song.getSongName()), Snackbar.LENGTH_LONG);

        snackbar.setAction(StringResourceIds.undo, new View.OnClickListener()
        {
            private long lastClickTime = 0;
            private boolean clicked = false;

            // ignore repeated taps so the track is put back only once
            @Override
            public void onClick(View v)
            {
                final long clickTime = SystemClock.uptimeMillis();

                // A tap within 300 ms of the last accepted one is dropped, and after the first
                // accepted tap the clicked flag makes every later tap a no-op.
                if (clickTime - lastClickTime < 300L)
                {
                    return;
                }

                lastClickTime = clickTime;

                if (clicked == false)
                {
                    clicked = true;

                    // `location` is the index the song had when it was removed. If the queue has
                    // changed since, the song goes back at that same numeric index, on whatever
                    // zone is active at tap time.
                    settings.insertTrack(song, location, deviceManager.getActiveZone());

                    reloadQueue();
                }
            }
        });

        snackbar.show();
    }

    /**
     * Answers the adapter's selection query on each bind: true only when the song cannot be
     * played on the active zone.
     */
    @Override
    protected boolean onItemSelectLongPress(ListItemConfig item, int position)
    {
        // Indexes the media list without a range check, so an out-of-range position throws
        // IndexOutOfBoundsException.
        List<SongInfo> itemList = getMediaList();
        SongInfo song = itemList.get(position);

        String url = song.getSongURI();
        // This zone comes from ApplicationSingleton, while the rest of the fragment uses
        // deviceManager.
        ZoneId zone = ApplicationSingleton.getInstance().getActiveZone();

        PlaybackError err = player.validatePlayback(url, zone);
        return !(err == PlaybackError.NO_ERROR);
    }

    @Override
    protected boolean shouldUseActionBar()
    {
        return true;
    }

    private void goBack()
    {
        // Used both for the secondary header image and for a tap on the row that is already
        // playing.
        getActivity().onBackPressed();
    }

    @Override
    protected void onSecondaryImageClick()
    {
        goBack();
    }

    @Override
    protected String getDataKey()
    {
        return "MediaNowPlayingQueueFragment";
    }

    @Override
    protected String getResultAction()
    {
        return "com.solrovia.garrabex.mediabrowser.now_playing_queue_load_success";
    }

    @Override
    protected String getStartAction()
    {
        return "com.solrovia.garrabex.mediabrowser.now_playing_queue_load_fail";
    }

    @Override
    protected List toItemList(Object manager)
    {
        // The argument is ignored, and the rows are built from the current media list.
        return buildQueueItems();
    }

    @Override
    protected int getLayoutId2()
    {
        return ResourceIdsSetOne.nowPlayingQueueLayout;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedStateInstance)
    {
        View contentView = super.createContentView(context, container, savedStateInstance);
        coordinatorLayout = contentView.findViewById(ViewIds.coordinatorLayout);

        DragSortListView listView = (DragSortListView)getListView();

        // drag drop
        listView.setMaxScrollSpeed(2.0f);
        // Drops are routed to dropListener and removals to removeListener, and both edit the
        // settings queue.
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        return contentView;
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int position)
    {
        // Only the row that is currently playing is reported as selected. The payload is the song
        // URI string set in buildQueueItems.
        return isNowPlaying((String)item.getPayload(), position);
    }

    /**
     * True only if the player is pending or busy on the active zone, the source is local media, a
     * current track exists, its URI equals songURI ignoring case, and position equals settings'
     * current index. For queue [A, B, A] with current index 2 while A plays, only position 2
     * returns true.
     */
    private boolean isNowPlaying(String songURI, int position)
    {
        ZoneId zoneId = deviceManager.getActiveZone();
        boolean current = false;

        if (player.hasPending(zoneId) || player.isBusy(zoneId))
        {
            if (player.getSource(zoneId) == MediaSource.LOCAL_MEDIA)
            {
                int index = settings.getCurrentIndex();
                SongInfo currentTrack = player.getCurrentSource(zoneId);
                if (currentTrack != null && (currentTrack.getSongURI().equalsIgnoreCase(songURI)) && (position == index))
                {
                    current = true;
                }
            }
        }

        return current;
    }

    @Override
    protected boolean isFastScrollEnabled()
    {
        return true;
    }

    @Override
    protected CharSequence getSubtitle()
    {
        return getResources().getString(StringResourceIds.nowPlayingQueue);
    }

    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig item)
    {
        // When playback is not ready, the tap only shows a toast.
        if (!controller.isPlaybackReady())
        {
            Toast.makeText(getActivity(), StringResourceIds.playbackNotReady, Toast.LENGTH_SHORT).show();
            return;
        }

        // check if the selected track is already current, if so go back to the current track
        String url = (String)item.getPayload();

        // Tapping the playing row leaves the screen, and tapping any other row restarts playback
        // from that row.
        if (isNowPlaying(url, position) == true)
        {
            goBack();
        }
        else
        {
            playFromPosition(position);
        }
    }

    private void playFromPosition(int position)
    {
        ArrayList<SongInfo> itemList = getMediaList();
        if (position >= 0 && position < itemList.size())
        {
            // Play the selection
            MediaBrowser browser = MediaBrowser.getInstance();
            // Passes the whole displayed list with the tapped index as the start point, the active
            // zone as target, and null as queue owner unless a subclass overrides getQueueOwner.
            // The remaining booleans and empty strings are passed as literals.
            browser.startLoadWithoutCallback(itemList, position, false, getQueueOwner(), true, getLocalBroadcastManager(), deviceManager.getActiveZone(), false, "", "", "", "");
        }
        else
        {
            new StringBuilder().append(" Invalid item position ").append(position);
        }
    }

    protected MediaCategory getQueueOwner()
    {
        return null;
    }

    /**
     * Builds one drag-enabled row per non-null song, with the song name as title, a key combining
     * artist and album, and the song URI as payload.
     */
    private List<Object> buildQueueItems()
    {
        List<Object> items = new ArrayList<Object>();
        List<SongInfo> itemList = getMediaList();

        // enable drag sort
        for (SongInfo item : itemList)
        {
            if (item != null)
            {
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_DRAG_TEXT_SUBTEXT_PLAYICON);
                config.setTitle(item.getSongName());

                String key = item.getArtistName();
                String albumName = item.getAlbumName();

                // Artist "X" with album "Y" gives "X / Y". An empty artist gives just the album,
                // which may itself be null or empty. Artist "X" with an empty or null album gives
                // "X".
                if ((key == null || key.contentEquals("")))
                {
                    key = albumName;
                }
                else
                {
                    if (albumName != null && !albumName.contentEquals(""))
                    {
                        key = key + " / " + albumName;
                    }
                }

                config.setKey(key);
                // canSelectItem and onListItemClick read this URI back to decide whether a row is
                // the one playing.
                config.setPayload(item.getSongURI());

                items.add(config);
            }
        }

        return items;
    }

    private int themeResId;

    @Override
    public void onAttach(Context activity)
    {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(activity);

        // Passing true resolves references through to a final resource id for getDefaultIconResId.
        TypedValue typedValueAttr = new TypedValue();
        activity.getTheme().resolveAttribute(AttrIds2.defaultIconAttr, typedValueAttr, true);
        themeResId = typedValueAttr.resourceId;
    }
}
