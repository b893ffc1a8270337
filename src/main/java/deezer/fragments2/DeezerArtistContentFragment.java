package deezer.fragments2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.deezer.browse.DeezerArtistFragment;
import app.deezer.data.DeezerContent;
import app.deezer.favorites.ArtistMenuFavorites;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.deezer.ui.AlertDialogFragment;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerRadioType;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

/**
 *  This fragment is used to view top tracks by an artist.
 */
public class DeezerArtistContentFragment extends DeezerArtistFragment {
    private ArtistMenuFavorites radioManager;
    private ApplicationSingleton playerManager;
    private BroadcastReceiver radioReceiver;

    /**
     * The MenuItem which is associated with Artist Radio for menu update.
     */
    private MenuItem radioMenuItem;

    /**
     * Both radio items are consumed (return true) even when nothing can be done for them; every
     * other item falls through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == ViewIds.menuArtistRadio) {
            // Radio Menu Item
            if (artistRadio != null && artistRadio.isArtistRadioAvailable()) {
                // The favorite state is read from the item's current localized title: the "remove
                // from favorites" title means the radio is already a favorite.
                if (item.getTitle().toString().equals(getString(StringResourceIds.removeFromFavorites))) {
                    // Since the user is trying to remove a radio from favorites, a dialog is created to confirm their choice.
                    Intent intent = new Intent("com.solrovia.garrabex.deezer.launch_alert_dialog");
                    intent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.deleteDialogTitle));
                    intent.putExtra("alert_dialog_message", String.format(getString(StringResourceIds.deleteDialogMessage), artistName));
                    intent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.deleteDialogConfirm).toUpperCase());
                    intent.putExtra("alert_dialog_negative_button_text", getResources().getString(StringResourceIds.deleteDialogCancel));
                    intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ARTIST_CONTENT);
                    getLocalBroadcastManager().sendBroadcast(intent);
                } else {
                    // Adding to favorites needs no confirmation and toggles directly.
                    radioManager.toggleFavorite(artistId, artistName, false, item, ArtistMenuFavorites.ContentType.ARTIST, getActivity());
                }
            } else {
                // Notify user that this radio isn't available at this time.
                Intent intent = new Intent();
                // Without an available radio, the failure is reported by broadcast and the menu
                // item is left unchanged.
                intent.setAction("com.solrovia.garrabex.deezer.now_playing_failure");
                intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", new DeezerException(DeezerErrorCode.GARRABEX_DEEZER_ARTIST_NO_RADIO));
                getLocalBroadcastManager().sendBroadcast(intent);
            }
            return true;
        } else if (menuId == ViewIds.menuStartRadio) {
            // Does nothing when no artist radio has been loaded.
            if (artistRadio != null) {
                startRadio(artistRadio);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getHeaderImageUrl() {
        return artistImageUrl;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return artistImageUrl;
    }

    @Override
    protected String getHeaderTitle() {
        return artistName;
    }

    @Override
    protected String getHeaderSubtitle() {
        // albumCount picks the plural form and fills its placeholder, e.g. 1 gives the singular
        // text and 12 gives the plural text showing "12".
        return getResources().getQuantityString(ResourceIdsSetThree.artistAlbumCount, albumCount, albumCount);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Get references to the menu options.
        final MenuItem radioItem = menu.findItem(ViewIds.menuArtistRadio);
        if (radioItem != null) {
            // Kept so radioReceiver can toggle the favorite outside menu handling; it stays null
            // until the menu has been prepared.
            radioMenuItem = radioItem;
            // Radio menu item.
            if (((DeezerContent) viewModel).source != null && artistRadio != null) {
                radioManager.bindArtistRadioMenuItem(artistId, radioItem, ArtistMenuFavorites.ContentType.ARTIST, getActivity(), artistRadio, getLocalBroadcastManager());
            } else {
                // Hide the radio menu item.
                radioItem.setVisible(false);
            }
        }

        final MenuItem radioNowPlayingItem = menu.findItem(ViewIds.menuStartRadio);
        // The start-radio item stays visible only once an artist radio is known.
        if (radioNowPlayingItem != null && artistRadio == null) {
            radioNowPlayingItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected int getMenuResource() {
        return ResourceIdsSetTwo.artistContent;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    protected boolean hasRadioMenu() {
        return true;
    }

    @Override
    protected int getDefaultIconResId() {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; if the theme lacks
        // the attribute, resourceId stays 0.
        getThemedContext().getTheme().resolveAttribute(AttrIds2.defaultArtistIcon, typedValue, true);

        return typedValue.resourceId;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.artist_tracks_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.artist_tracks_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerArtistContentFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.solrovia.garrabex.deezer.launch_delete_artist_task");

        // Registered here and unregistered in onDestroyView. Only the one action added to the filter is
        // handled.
        radioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch(action) {
                    case "com.solrovia.garrabex.deezer.launch_delete_artist_task": {
                        // Uses the stored radioMenuItem because the broadcast carries no menu
                        // item.
                        radioManager.toggleFavorite(artistId, artistName, false, radioMenuItem, ArtistMenuFavorites.ContentType.ARTIST, getActivity());

                        break;
                    }
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(radioReceiver, filters);

        return view;
    }

    @Override
    protected int getResultCount(Intent intent) {
        // The null check keeps invalidateOptionsMenu from being called when getActivity() returns null; the count itself still
        // comes from super.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        return super.getResultCount(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Menu and radio handling dereference both fields, so they have to be set here before
        // those run.
        radioManager = DeezerSingleton.getInstance().getDeezerRepository(context);
        playerManager = ApplicationSingleton.getInstance();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    /**
     * Open the Now Playing fragment.
     */
    private void openNowPlayingTracks() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.deezer.now_playing_radio_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * This method handles starting an artist radio. If the radio of this artist
     * is already playing, the Now Playing screen will be opened, otherwise
     * the radio will be played.
     *
     * @param artistRadio
     *
     * a struct that contains info for an artist radio.
     */
    private void startRadio(Artist artistRadio) {
        // The radio counts as already playing only when the active zone has a pending or busy
        // Deezer radio of artist type whose artist id matches; Now Playing is then opened instead
        // of restarting playback.
        final PlayerFacade playerFacade = PlayerFacade.getInstance();
        final boolean selectingAlreadyPlayingTrack = ((playerFacade.hasPending(playerManager.getActiveZone()) || playerFacade.isBusy(playerManager.getActiveZone())) &&
                playerFacade.getSource(playerManager.getActiveZone()) == MediaSource.DEEZER_RADIO &&
                playerState.getRadioType() == DeezerRadioType.ARTIST_RADIO &&
                playerState.getCurrentArtist() != null &&
                playerState.getCurrentArtist().getArtistId() == artistRadio.getArtistId());

        new StringBuilder().append("startRadio - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack);

        if (!selectingAlreadyPlayingTrack) {
            playArtist(artistRadio);
        } else {
            // A track from the currently playing artist radio is selected, open Now Playing fragment.
            openNowPlayingTracks();
        }
    }

    /**
     * Handle Artist Radio Track Load.
     *
     * @param artistRadio
     *
     * a struct that contains info for a an artist radio.
     */
    private void playArtist(final Artist artistRadio) {
        DeezerSingleton.getInstance().playRadio(artistRadio, getLocalBroadcastManager());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in createContentView.
        getLocalBroadcastManager().unregisterReceiver(radioReceiver);
    }
}
