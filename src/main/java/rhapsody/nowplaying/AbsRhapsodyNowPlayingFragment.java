/*
 * Shared base for the Rhapsody now-playing screens: it fills the playing views from the service's
 * current track, builds the options menu, routes menu taps to the library controller, and sends
 * the save-preset broadcast. onFragmentCreated gets the service and the controller, and registers
 * a local receiver that keeps the favourite item's title and the track's provider value in step
 * with favourite added and removed broadcasts. onViewDestroyed cancels the controller's tasks for
 * the track and unregisters that receiver. updateNowPlayingViews replaces currentTrack, which the
 * menu handlers, the background status lookup and the subclasses all read. optionsMenu is kept
 * from onCreateOptionsMenu so the receiver and the enable and disable methods can reach its items.
 */
package rhapsody.nowplaying;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import app.rhapsody.favorites.ContentType;
import app.rhapsody.favorites.RhapsodyLibraryController;

import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract implementation which represents common stuff for Rhapsody now playing either track or station.
 */
public abstract class AbsRhapsodyNowPlayingFragment extends BasePlaybackFragment {

    /**
     * Track last read from the service in updateNowPlayingViews; it may be null, so every reader
     * here checks it first. It is package-private so the subclasses in this package read it
     * directly.
     */
    TrackData currentTrack;
    RhapsodyService rhapsodyManager;
    /**
     * Controller for the favourite, library, playlist and navigation actions; set in
     * onFragmentCreated.
     */
    private RhapsodyLibraryController trackActions;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    /**
     * Registered in onFragmentCreated and unregistered in onViewDestroyed; these two calls must
     * stay paired.
     */
    private BroadcastReceiver nowPlayingReceiver;

    /**
     * Null until onCreateOptionsMenu runs, so the receiver and the enable and disable methods skip
     * their work before that.
     */
    private Menu optionsMenu;

    /**
     * Nothing is restored; currentTrack is read again from the service in updateNowPlayingViews.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutResId() {
        return StringIds.nowPlayingLayout;
    }

    @Override
    protected int getServiceIconRes() {
        return ResourceIds.rhapsodyServiceIcon;
    }

    @Override
    protected int getTitleResId() {
        return ResourceIdsSetSeven.nowPlayingTitleStyle;
    }

    @Override
    protected int getContentLayoutId() {
        return StringIds.nowPlayingContentLayout;
    }

    @Override
    protected void onSaveState(Bundle stateBundle) {

    }

    @Override
    protected ZoneId getZone() {
        return zoneUtils.getCurrentZone();
    }

    @Override
    protected void onFragmentCreated(Bundle savedInstanceState) {
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        rhapsodyManager = RhapsodyService.getInstance();
        // Needs an attached activity at this point; the helper is given the application context.
        trackActions = RhapsodySingleton.getInstance().getPlayerHelper(getActivity().getApplicationContext());
        broadcastManager = getLocalBroadcastManager();
        nowPlayingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive before the menu exists change nothing; the title is then
                // set by the status lookup started in onCreateOptionsMenu.
                if (optionsMenu != null) {
                    MenuItem favorites = optionsMenu.findItem(ViewIds.menuFavorite);
                    // After an add, the item offers removal and the track is marked with the
                    // FAVORITE provider value.
                    if (intent.getAction() == "com.solrovia.garrabex.rhapsody.favorite_track_added") {
                        favorites.setTitle(getString(StringResourceIds.removeFromFavorites));
                        // Update current track
                        if (currentTrack != null) {
                            currentTrack.setTracksProviderEnum(ContentType.FAVORITE.getValue());
                        }
                    } else if (intent.getAction() == "com.solrovia.garrabex.rhapsody.favorite_track_removed") {
                        // After a removal, the item offers adding again and the provider value is
                        // cleared to null.
                        favorites.setTitle(getString(StringResourceIds.addToFavorites));
                        // Update current track
                        if (currentTrack != null) {
                            currentTrack.setTracksProviderEnum(null);
                        }
                    }
                }
            }
        };

        // The filter holds only the two actions the receiver acts on.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.rhapsody.favorite_track_added");
        filter.addAction("com.solrovia.garrabex.rhapsody.favorite_track_removed");
        broadcastManager.registerReceiver(nowPlayingReceiver, filter);
    }

    @Override
    protected void onViewDestroyed() {
        super.onViewDestroyed();
        // Cancels the controller's pending work for the shown track's id; with no track or no
        // controller there is nothing to cancel.
        if (trackActions != null && currentTrack != null) {
            trackActions.cancelTasks(currentTrack.getId());
        }

        broadcastManager.unregisterReceiver(nowPlayingReceiver);
    }

    /**
     * @return Whether or not we show a track list button.
     */
    @Override
    protected boolean hasQueue() {
        // The queue button shows only when the service's track list id holds non-whitespace text;
        // null, "" and "  " all hide it.
        return !StringUtils.isBlank(RhapsodyService.getInstance().getTrackListId());
    }

    /**
     * Every action needs the zone to be playing or paused. Otherwise a toast is shown and the tap
     * is consumed. An unmatched item, or a matched one with no current track, falls through to
     * the base, which handles its save-as-preset item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (playbackController.isPlaying(getZone()) || playbackController.isPaused(getZone())) {
            int id = item.getItemId();
            // The queue item needs no current track; it broadcasts a request to open the queue
            // with search turned off.
            if (id == ViewIds.menuNowPlayingQueue) {
                // Show the now playing queue
                Intent i = new Intent();
                i.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", true);
                i.setAction("com.solrovia.garrabex.rhapsody.nowplaying_queue_fragment");
                getLocalBroadcastManager().sendBroadcast(i);
                return true;
            } else if (id == ViewIds.menuArtistStation) {
                // This item returns true even when the track or its artist data is missing, so the
                // tap is consumed with no action, unlike the items below.
                if (broadcastManager != null && currentTrack != null) {
                    if (currentTrack.getArtistId() != null && currentTrack.getArtistName() != null) {
                        trackActions.startTrackPlayback(currentTrack.getArtistId(), currentTrack.getArtistName(),
                                broadcastManager);
                    }
                }
                return true;
            } else if (id == ViewIds.menuFavorite) {
                // Handle add to favorites
                if (broadcastManager != null && currentTrack != null) {
                    trackActions.toggleFavorite(currentTrack.getId(), currentTrack.getName(), item,
                                    broadcastManager);
                    return true;
                }
            } else if (id == ViewIds.menuLibrary) {
                // Handle add to library
                if (broadcastManager != null && currentTrack != null) {
                    trackActions.toggleLibraryTrack(currentTrack.getId(), currentTrack.getName(), item, currentTrack.getAlbumId(), currentTrack.getArtistId(), broadcastManager);
                    return true;
                }
            } else if (id == ViewIds.menuAddToPlaylist) {
                //Handle add to playlist
                if (broadcastManager != null && currentTrack != null) {
                    trackActions.addTrackToPlaylist(currentTrack.getId(), currentTrack.getName(), broadcastManager);
                    return true;
                }
            } else if (id == ViewIds.menuGoToAlbum) {
                // Handle go to album
                if (broadcastManager != null && currentTrack != null) {
                    trackActions.openAlbumContents(currentTrack.getAlbumId(), currentTrack.getAlbumName(), currentTrack.getArtistName(),
                            broadcastManager, true);
                    return true;
                }
            } else if (id == ViewIds.menuGoToArtist) {
                // Handle go to artist
                if (broadcastManager != null && currentTrack != null) {
                    trackActions.openArtistContents(currentTrack.getArtistId(), currentTrack.getArtistName(),
                            broadcastManager, true);
                    return true;
                }
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.playbackUnavailable, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Reached for unknown items, or for a known item when there is no track or no broadcast
        // manager.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("AbsRhapsodyNowPlayingFragment -  onCreateOptionsMenu [").append(this).append("]");
        // Start new thread and update title of add to favorite button based on current state of track

        super.onCreateOptionsMenu(menu, inflater);
        // A negative id skips inflation, leaving only the items the base added.
        int menuId = getMenuResId();
        if (menuId >= 0) {
            inflater.inflate(menuId, menu);
        }

        // Both status items show a placeholder title until the background lookup answers.
        MenuItem favoritesMenuItem = menu.findItem(ViewIds.menuFavorite);
        if (favoritesMenuItem != null) {
            favoritesMenuItem.setTitle(getString(StringResourceIds.checkingTrackStatus));
        }
        MenuItem addToLibraryMenuItem = menu.findItem(ViewIds.menuLibrary);
        if (addToLibraryMenuItem != null) {
            addToLibraryMenuItem.setTitle(getString(StringResourceIds.checkingTrackStatus));
        }

        // Favourite and library status are fetched off the UI thread. Titles change only on the UI
        // thread, and only while getActivity() returns an activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The field is read once, so both lookups use the same id even if
                    // updateNowPlayingViews replaces currentTrack meanwhile; with no track, the
                    // placeholders stay.
                    final TrackData track = currentTrack;
                    if (track == null) {
                        return;
                    }
                    // Two blocking service calls in sequence; if either throws, the catch below
                    // leaves both titles as placeholders.
                    final boolean trackIsFavorite = rhapsodyManager.isTrackFavorite(track.getId());
                    final boolean trackIsInLibrary = rhapsodyManager.isTrackInLibrary(track.getId());
                    // If the fragment has been detached by now, the results are dropped.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (favoritesMenuItem != null) {
                                if (trackIsFavorite) {
                                    favoritesMenuItem.setTitle(activity.getResources().getString(StringResourceIds.removeFromFavorites));
                                } else {
                                    favoritesMenuItem.setTitle(activity.getResources().getString(StringResourceIds.addToFavorites));
                                }
                            }
                            if (addToLibraryMenuItem != null) {
                                if (trackIsInLibrary) {
                                    addToLibraryMenuItem.setTitle(activity.getResources().getString(StringResourceIds.removeFromLibrary));
                                } else {
                                    addToLibraryMenuItem.setTitle(activity.getResources().getString(StringResourceIds.addToLibrary));
                                }
                            }
                        });
                    }
                } catch (RhapsodyException e) {
                    // The placeholder titles stay when the status cannot be read.
                }
            }
        }).start();
        // From here on, the receiver and the enable and disable methods can reach the items, even
        // while the lookup is still running.
        optionsMenu = menu;
    }

    /**
     * Menu resource inflated in onCreateOptionsMenu; a negative value inflates nothing.
     */
    protected abstract int getMenuResId();

    @Override
    protected boolean inflatesOwnMenu() {
        // True because onCreateOptionsMenu inflates getMenuResId itself.
        return true;
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArt, TextView primaryTextView, TextView secondaryTextView,
                                         TextView tertiaryTextView, boolean isPlayerInRemotePlaybackState) {
        // Read again on each call; when the service has no track, the views keep their old
        // content.
        currentTrack = RhapsodyService.getInstance().getCurrentTrack();
        if (currentTrack != null) {
            primaryTextView.setText(currentTrack.getName());
            // With no tertiary view, artist and album share one line: "Artist" and "Album" give
            // "Artist - Album", only an album gives "Album", and neither gives "".
            if (tertiaryTextView == null) {
                String secondaryText = "";
                if (currentTrack.getArtistName() != null && !StringUtils.isEmpty(currentTrack.getArtistName())) {
                    secondaryText = currentTrack.getArtistName();
                }
                if (currentTrack.getAlbumName() != null && !StringUtils.isEmpty(currentTrack.getAlbumName())) {
                    if (!StringUtils.isEmpty(secondaryText)) {
                        secondaryText += " - ";
                    }
                    secondaryText += currentTrack.getAlbumName();
                }
                secondaryTextView.setText(secondaryText);
                // A TextView scrolls a marquee only while selected, so this lets a long combined
                // line scroll.
                secondaryTextView.setSelected(true);
            } else {
                secondaryTextView.setText(currentTrack.getArtistName());
                tertiaryTextView.setText(currentTrack.getAlbumName());
            }
            // Artwork comes from the playback controller for the current zone; if it has none, the
            // default art resource is decoded, and if that also gives null the old art stays.
            Bitmap albumArtBitmap = playbackController.getArtwork(false, zoneUtils.getCurrentZone());
            if (albumArtBitmap != null) {
                setAlbumArt(albumArtBitmap);
            } else {
                // There was no album/cover art, show service default.
                albumArtBitmap = BitmapFactory.decodeResource(getContext().getResources(), getDefaultArtResId());
                if (albumArtBitmap != null) {
                    setAlbumArt(albumArtBitmap);
                }
            }
        }
    }

    /**
     * @return Whether the shown track is the track currently playing
     */
    @Override
    protected boolean isCurrentTrackPlaying() {
        // False when no track is shown; otherwise decided by TrackData.equals against the
        // service's current track.
        return currentTrack != null && currentTrack.equals(rhapsodyManager.getCurrentTrack());
    }

    /**
     * Disables all menu items.
     */
    @Override
    protected void disableMenuItems() {
        // Before the menu exists, this and enableMenuItems do nothing.
        if (optionsMenu != null) {
            for (int itemIndex = 0; itemIndex < optionsMenu.size(); itemIndex++) {
                optionsMenu.getItem(itemIndex).setEnabled(false);
            }
        }
    }

    /**
     * Enables all menu items.
     */
    @Override
    protected void enableMenuItems() {
        if (optionsMenu != null) {
            for (int itemIndex = 0; itemIndex < optionsMenu.size(); itemIndex++) {
                optionsMenu.getItem(itemIndex).setEnabled(true);
            }
        }
    }

    /**
     * @return Returns album art url based on the source type (track or radio)
     */
    private String getAlbumArtUrl() {
        // For radio, the current station's medium image URL; otherwise the current track's
        // container image URL; "" when the service has neither.
        String url = "";
        if (getMediaSource() == MediaSource.RHAPSODY_RADIO) {
            if (rhapsodyManager.getCurrentStation() != null) {
                url = RhapsodyImageUrls.getImageUrl(rhapsodyManager.getCurrentStation().getId(), RhapsodyImageUrls.ImageType.TYPE_STATION, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
            }
        } else {
            if (rhapsodyManager.getCurrentTrack() != null) {
                url = rhapsodyManager.getCurrentTrack().getContainerImageUrl();
            }
        }
        return url;
    }

    /**
     * @return Returns the station name or the container name of the current track
     */
    private String getTrackOrStationName() {
        // Same choice as getAlbumArtUrl: station name for radio, the track's container name
        // otherwise, and "" when nothing is current.
        String name = "";
        if (getMediaSource() == MediaSource.RHAPSODY_RADIO) {
            if (rhapsodyManager.getCurrentStation() != null) {
                name = rhapsodyManager.getCurrentStation().getName();
            }
        } else {
            if (rhapsodyManager.getCurrentTrack() != null) {
                name = rhapsodyManager.getCurrentTrack().getContainerName();
            }
        }
        return name;
    }

    /**
     * Shows the saved preset dialog with the required data
     */
    @Override
    protected void showSavedPresetDialog() {
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.rhapsody.show_saved_preset_dialog");
        intent.putExtra("audio_content_source_enum", getMediaSource());
        intent.putExtra("album_art_url_string", getAlbumArtUrl());
        intent.putExtra("service_icon_drawable_res", ResourceIds.rhapsodyServiceIcon);
        intent.putExtra("title_text_string", getTrackOrStationName());
        // The sub text names the first device connected to the zone and counts the rest: three
        // devices give "First (+2)", one gives "First", and none or null gives "".
        List<DeviceGroup> zoneList = zoneUtils.getDevices(getZone(), SortOrder.CONNECTED_TO_ZONE);
        StringBuilder secondaryTextBuilder = new StringBuilder();
        if (zoneList != null && zoneList.size() > 0) {
            secondaryTextBuilder.append(zoneList.get(0).getSelectedName());
            if (zoneList.size() > 1) {
                secondaryTextBuilder.append(" (+").append(zoneList.size() - 1).append(")");
            }
        }
        intent.putExtra("sub_text_string", secondaryTextBuilder.toString());
        getLocalBroadcastManager().sendBroadcast(intent);
    }
}
