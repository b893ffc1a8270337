/*
 * Builds the nine-row Deezer menu and turns each tapped row into an action. Row 0 either reopens
 * the now-playing radio screen or starts a radio through DeezerSingleton. Rows 1 to 8 each send a
 * broadcast with a fixed action string, so whatever receiver listens for that action does the
 * navigation, not this fragment. The selected device is read from the ApplicationSingleton stored
 * in onAttach, so clicks depend on attachment having happened first. onResume empties the
 * DeezerSingleton manager every time the menu returns, and onStop puts the theme's default up
 * indicator back on the action bar; the remaining overrides hand fixed settings to the base class.
 */
package app.deezer.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds;
import com.solrovia.garrabex.ConnectionListener;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerRadioType;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ShareMenuFragment;

/**
 * Main Menu for the Deezer feature.
 */
public class DeezerMainMenuFragment extends ShareMenuFragment {

    /**
     * Application-wide singleton used to find the currently selected playback device; it stays
     * null until onAttach runs.
     */
    private ApplicationSingleton device;

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItemConfig) {
        // Positions must match the order of rows built in getDummyItems, for example position 3 is
        // the fourth row, radio categories, and sends launch_radio_category; a position outside 0
        // to 8 falls through and does nothing.
        switch (position) {
            case 0:
                handleRadioSelection();
                break;
            case 1:
                Intent launchExploreFragment = new Intent();
                launchExploreFragment.setAction("com.solrovia.garrabex.deezer.launch_explore_fragment");
                // Sent through the base class's broadcast manager; a receiver must be registered
                // for this exact action string, or the tap has no visible effect.
                getLocalBroadcastManager().sendBroadcast(launchExploreFragment);
                break;
            case 2:
                Intent launchChartsFragment = new Intent();
                launchChartsFragment.setAction("com.solrovia.garrabex.deezer.launch_charts_fragment");
                getLocalBroadcastManager().sendBroadcast(launchChartsFragment);
                break;
            case 3:
                Intent launchRadioCategory = new Intent();
                launchRadioCategory.setAction("com.solrovia.garrabex.deezer.launch_radio_category");
                getLocalBroadcastManager().sendBroadcast(launchRadioCategory);
                break;
            case 4:
                Intent launchMyPlaylists = new Intent();
                launchMyPlaylists.setAction("com.solrovia.garrabex.deezer.launch_my_playlists");
                getLocalBroadcastManager().sendBroadcast(launchMyPlaylists);
                break;
            case 5:
                Intent launchMyAlbums = new Intent();
                launchMyAlbums.setAction("com.solrovia.garrabex.deezer.launch_my_albums");
                getLocalBroadcastManager().sendBroadcast(launchMyAlbums);
                break;
            case 6:
                Intent launchMyArtists = new Intent();
                // The artists row uses launch_artist_fragment rather than a launch_my_ name like
                // its neighbours, so a receiver has to match this exact spelling.
                launchMyArtists.setAction("com.solrovia.garrabex.deezer.launch_artist_fragment");
                getLocalBroadcastManager().sendBroadcast(launchMyArtists);
                break;
            case 7:
                Intent launchMyMp3 = new Intent();
                launchMyMp3.setAction("com.solrovia.garrabex.deezer.launch_my_mp3");
                getLocalBroadcastManager().sendBroadcast(launchMyMp3);
                break;
            case 8:
                Intent launchSettingsFragment = new Intent();
                launchSettingsFragment.setAction("com.solrovia.garrabex.deezer.launch_settings_fragment");
                getLocalBroadcastManager().sendBroadcast(launchSettingsFragment);
                break;
        }
    }

    /**
     * If the user radio is already playing or paused on the selected device,
     * the now playing radio screen is opened, otherwise the radio is started.
     */
    private void handleRadioSelection() {
        PlayerFacade playerFacade = PlayerFacade.getInstance();
        // All three checks must hold to reopen the radio screen: the selected device is playing or
        // paused, its source is DEEZER_RADIO, and the radio type is USER_RADIO; a paused Deezer
        // radio of any other type therefore starts a new radio instead.
        if ((playerFacade.isPlaying(device.getSelectedDevice()) || playerFacade.isPaused(device.getSelectedDevice()))
                && playerFacade.getPlaybackSource(device.getSelectedDevice()) == MediaSource.DEEZER_RADIO
                && DeezerServiceFacade.getInstance().getRadioType() == DeezerRadioType.USER_RADIO) {
            openNowPlayingRadio();
        } else {
            startRadioStation();
        }
    }

    /**
     * Start the radio station.
     */
    private void startRadioStation() {
        // Reached whenever the current playback is not a user radio on the selected device,
        // including when nothing is playing at all.
        DeezerSingleton deezerSingleton = DeezerSingleton.getInstance();
        deezerSingleton.playRadio(null, getLocalBroadcastManager());
    }

    private void openNowPlayingRadio() {
        Intent radioPlayback = new Intent();
        // Reuses the broadcast approach of the menu rows, so the now-playing screen is opened by
        // whichever receiver handles this action.
        radioPlayback.setAction("com.solrovia.garrabex.deezer.now_playing_radio_fragment");
        getLocalBroadcastManager().sendBroadcast(radioPlayback);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected Drawable getNavigationIcon() {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, resourceId holds the final resource the theme attribute
        // points to; if the theme lacks the attribute, resolveAttribute returns false and
        // resourceId keeps its default of 0, which is still passed to tintDrawable.
        requireContext().getTheme().resolveAttribute(AttrIds.navigation_icon_tint, typedValue, true);
        int lowerResId = typedValue.resourceId;
        return ApplicationSingleton.tintDrawable(getResources(), ApplicationSingleton.getThemeDrawable(requireContext(), AttrIds.navigation_icon), lowerResId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        DeezerSingleton deezerSingleton = DeezerSingleton.getInstance();
        // This runs on every resume, not only the first, so the shared manager is emptied each
        // time the user comes back to this menu.
        deezerSingleton.getManager().clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        FragmentActivity fragmentActivity = getActivity();
        // getActivity may return null after detach, and null fails instanceof, so this single
        // check covers both a missing activity and one that is not an AppCompatActivity.
        if (fragmentActivity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                // Sets the up icon back to the theme's standard android:homeAsUpIndicator when
                // this menu stops, so the next screen starts from the theme default.
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.getThemeDrawable(requireContext(), android.R.attr.homeAsUpIndicator));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because handleRadioSelection reads it on click, and no click can arrive
        // before the fragment is attached.
        device = ApplicationSingleton.getInstance();
    }

    @Override
    protected List getDummyItems() {
        // List order fixes each row's position, which onListItemClick's switch relies on; a row
        // inserted or moved here needs the matching case changed, or taps land on the wrong
        // action. All nine rows use the same art-and-text layout.
        List<ListItemConfig> items = new ArrayList<>();
        ListItemConfig userRadioItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        userRadioItem.setTitle(getResources().getString(StringResourceIds.deezer_user_radio));
        userRadioItem.setIconRes(ResourceIds.resourceId2131230922);
        items.add(userRadioItem);
        ListItemConfig exploreItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        exploreItem.setTitle(getResources().getString(StringResourceIds.deezer_explore));
        exploreItem.setIconRes(ResourceIds.resourceId2131230921);
        items.add(exploreItem);
        ListItemConfig chartsItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        chartsItem.setTitle(getResources().getString(StringResourceIds.deezer_charts));
        chartsItem.setIconRes(ResourceIds.resourceId2131230920);
        items.add(chartsItem);
        ListItemConfig radioCategoriesItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        radioCategoriesItem.setTitle(getResources().getString(StringResourceIds.deezer_radio_categories));
        radioCategoriesItem.setIconRes(ResourceIds.resourceId2131230925);
        items.add(radioCategoriesItem);
        ListItemConfig myPlaylistsItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        myPlaylistsItem.setTitle(getResources().getString(StringResourceIds.deezer_my_playlists));
        myPlaylistsItem.setIconRes(ResourceIds.resourceId2131230924);
        items.add(myPlaylistsItem);
        ListItemConfig myAlbumsItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        myAlbumsItem.setTitle(getResources().getString(StringResourceIds.deezer_my_albums));
        myAlbumsItem.setIconRes(ResourceIds.resourceId2131230919);
        items.add(myAlbumsItem);
        ListItemConfig artistsItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        artistsItem.setTitle(getResources().getString(StringResourceIds.deezer_artists));
        artistsItem.setIconRes(ResourceIds.resourceId2131230922);
        items.add(artistsItem);
        ListItemConfig myMp3Item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        myMp3Item.setTitle(getResources().getString(StringResourceIds.deezer_my_mp3));
        myMp3Item.setIconRes(ResourceIds.resourceId2131230923);
        items.add(myMp3Item);
        ListItemConfig settingsItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        settingsItem.setTitle(getResources().getString(StringResourceIds.menu_settings));
        settingsItem.setIconRes(ResourceIds.resourceId2131230926);
        items.add(settingsItem);
        return items;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.deezer_main_menu;
    }

    @Override
    protected String getActionName() {
        return "com.solrovia.garrabex.deezer.search_fragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        // An empty string, not null, so the base class receives a subtitle value with no text.
        return "";
    }

    @Override
    protected int getThemeResId() {
        return ConnectionListener.main_menu_theme;
    }

    @Override
    protected String getDataKey() {
        // Fixed string identifying this menu's data to the base class; it must stay distinct from
        // keys used by other menus.
        return "DeezerMainMenuFragment";
    }

}
