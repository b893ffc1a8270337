package com.solrovia.garrabex.jalsalin.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import app.briraria.JalsaLinHelper;
import app.dornetia.JalsaLinLoginFragment;
import app.foryou.IHeartForYouFragment;
import app.iheart.podcasts.JalsaLinPodcastFragment;
import app.iheart.podcasts.JalsaLinPodcastsFragment;
import app.iheart.podcasts.JalsaLinTalkFragment;
import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.playlist.MyPlaylistDetailsFragment;
import app.jalsalin.playlist.MyPlaylistsFragment;
import app.jalsalin.playlist.PlaylistContentsEditFragment;
import app.jalsalin.search.CreateRadioFragment;
import app.jalsalin.search.MoreSearchResultsFragment;
import app.jalsalin.search.SearchFragment;
import app.jalsalin.ui.BrowseByLocationFragment;
import app.jalsalin.ui.CityLiveStationsFragment;
import app.jalsalin.ui.GenreLiveStationsFragment;
import app.jalsalin.ui.LiveRadioFragment;
import app.jalsalin.ui.MusicAndEntertainmentFragment;
import app.jalsalin.ui.MyStationsFragment;
import app.jalsalin.ui.StationsNearYouFragment;
import app.jalsalin.ui.TalkRadioFragment;
import app.nowplaying2.EpisodeInfoFragment;
import app.nowplaying2.NowPlayingLiveRadioFragment;
import app.nowplaying2.NowPlayingLoadingFragment;
import app.nowplaying2.NowPlayingPlaylistFragment;
import app.preset.ui2.AlbumArtDialogFragment;
import settings2.JalsaLinSettingsFragment;

import java.util.ArrayList;

/**
 * Host of the JalsaLin screens: it opens on the main menu and shows each screen that the others
 * ask for by local broadcast (the action names the screen, the extras are its arguments).
 */
public class JalsaLinActivity extends GarraBexAppCompatActivityWithMasterVolume {

    private static final String ACTION_PREFIX = "com.solrovia.garrabex.jalsalin.";

    private FragmentManager fragmentManager;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver actionReceiver;
    private final ArrayList<Intent> pendingActions = new ArrayList<>();

    @Override
    protected String getServiceRootKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.MusicServiceType.JALSALIN);
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        return ApplicationSingleton.MusicServiceType.JALSALIN;
    }

    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jalsalin_activity);
        setupToolbar();

        Context appContext = getApplicationContext();
        JalsaLinManager.getInstance().initialize(appContext, JalsaLinHelper.getDeviceId(), "Play-Fi", "Android");

        // The device the screens play on, when the speaker list opened this service for one.
        JalsaLinHelper.getInstance().init(
                (DeviceGroup) getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device"),
                (ArrayList) getIntent().getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list"));

        fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // Without a stored account the sign-in screen comes first; the main menu follows it.
            if (JalsaLinHelper.hasCredentials(appContext)) {
                showFragment(new JalsaLinMainMenuFragment(), "JalsaLinMainMenuFragment", null, false);
            } else {
                showFragment(new JalsaLinLoginFragment(), "login_fragment", getIntent().getExtras(), false);
            }
        }

        IntentFilter filter = new IntentFilter();
        for (String screen : new String[]{"for_you_fragment", "live_radio_fragment", "stations_near_you_fragment",
                "browse_by_location_fragment", "city_contents_fragment", "genre_contents_fragment",
                "music_and_entertainment_fragment", "talk_radio_fragment", "podcasts_fragment", "podcasts_contents_fragment",
                "podcasts_details_fragment", "my_playlists_fragment", "my_playlist_details_fragment",
                "my_playlist_details_edit_fragment", "search_fragment", "more_results_fragment", "settings_fragment",
                "my_stations_fragment", "create_radio_fragment",
                "login_fragment", "now_playing_loading_fragment", "now_playing_live_radio_fragment",
                "now_playing_custom_radio_fragment", "now_playing_custom_talk_fragment", "now_playing_tracks_fragment",
                "alert_dialog_fragment", "login_success", "log_out", "now_playing_failure", "pop_now_playing",
                "pop_now_playing_fragment", "pop_playlist_details_fragment", "pop_playlist_details_edit_fragment",
                "show_saved_preset_dialog"}) {
            filter.addAction(ACTION_PREFIX + screen);
        }
        broadcastManager = LocalBroadcastManager.getInstance(this);
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (fragmentManager.isStateSaved()) {
                    pendingActions.add(intent);
                } else {
                    handleAction(intent);
                }
            }
        };
        broadcastManager.registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        ArrayList<Intent> pending = new ArrayList<>(pendingActions);
        pendingActions.clear();
        for (Intent intent : pending) {
            handleAction(intent);
        }
    }

    @Override
    public void onDestroy() {
        if (broadcastManager != null && actionReceiver != null) {
            broadcastManager.unregisterReceiver(actionReceiver);
        }
        super.onDestroy();
    }

    private void handleAction(Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.startsWith(ACTION_PREFIX)) {
            return;
        }
        String name = action.substring(ACTION_PREFIX.length());
        Bundle args = intent.getExtras();
        switch (name) {
            case "login_success":
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(new JalsaLinMainMenuFragment(), "JalsaLinMainMenuFragment", null, false);
                return;
            case "log_out":
                // signing out forgets the stored account and ends the service session
                EncryptedPrefs.getInstance(getApplicationContext()).remove("jalsalin_username");
                EncryptedPrefs.getInstance(getApplicationContext()).remove("jalsalin_password");
                JalsaLinManager.getInstance().clearSessionData();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(new JalsaLinLoginFragment(), "login_fragment", args, false);
                return;
            case "now_playing_failure":
                fragmentManager.popBackStack("now_playing_loading_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Toast.makeText(this, intent.getIntExtra(ACTION_PREFIX + "error_code", R.string.playback_error), Toast.LENGTH_LONG).show();
                return;
            case "pop_now_playing":
            case "pop_now_playing_fragment":
                fragmentManager.popBackStack("now_playing_loading_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            case "pop_playlist_details_fragment":
                fragmentManager.popBackStack("my_playlist_details_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            case "pop_playlist_details_edit_fragment":
                fragmentManager.popBackStack("my_playlist_details_edit_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            case "alert_dialog_fragment":
                DialogFragment dialog = new JalsaLinAlertDialogFragment();
                dialog.setArguments(args);
                dialog.show(fragmentManager, name);
                return;
            case "show_saved_preset_dialog":
                // the extras are the dialog's arguments (source, art, icon, title, subtitle)
                DialogFragment presetDialog = new AlbumArtDialogFragment();
                presetDialog.setArguments(args);
                presetDialog.show(fragmentManager, "jalsalin.SavePresetDialogFragment");
                return;
            default:
                Fragment screen = newScreen(name);
                if (screen != null) {
                    showFragment(screen, name, args, true);
                }
        }
    }

    /**
     * The screen an action names; null for an action that names no screen of this activity.
     */
    private static Fragment newScreen(String name) {
        switch (name) {
            case "for_you_fragment":
                return new IHeartForYouFragment();
            case "live_radio_fragment":
                return new LiveRadioFragment();
            case "stations_near_you_fragment":
                return new StationsNearYouFragment();
            case "browse_by_location_fragment":
                return new BrowseByLocationFragment();
            case "city_contents_fragment":
                return new CityLiveStationsFragment();
            case "genre_contents_fragment":
                return new GenreLiveStationsFragment();
            case "music_and_entertainment_fragment":
                return new MusicAndEntertainmentFragment();
            case "talk_radio_fragment":
                return new TalkRadioFragment();
            case "podcasts_fragment":
                return new JalsaLinPodcastsFragment();
            case "podcasts_contents_fragment":
                return new JalsaLinPodcastFragment();
            case "podcasts_details_fragment":
                return new JalsaLinTalkFragment();
            case "my_playlists_fragment":
                return new MyPlaylistsFragment();
            case "my_playlist_details_fragment":
                return new MyPlaylistDetailsFragment();
            case "my_playlist_details_edit_fragment":
                return new PlaylistContentsEditFragment();
            case "search_fragment":
                return new SearchFragment();
            case "more_results_fragment":
                return new MoreSearchResultsFragment();
            case "my_stations_fragment":
                return new MyStationsFragment();
            case "create_radio_fragment":
                return new CreateRadioFragment();
            case "settings_fragment":
                return new JalsaLinSettingsFragment();
            case "login_fragment":
                return new JalsaLinLoginFragment();
            case "now_playing_loading_fragment":
                return new NowPlayingLoadingFragment();
            case "now_playing_live_radio_fragment":
                return new NowPlayingLiveRadioFragment();
            case "now_playing_custom_talk_fragment":
                return new EpisodeInfoFragment();
            case "now_playing_custom_radio_fragment":
            case "now_playing_tracks_fragment":
                return new NowPlayingPlaylistFragment();
            default:
                return null;
        }
    }

    private void showFragment(Fragment fragment, String tag, Bundle args, boolean addToBackStack) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * The message for a failed start of playback. FILE_SIZE_TOO_SMALL and AUDIO_DURATION_TOO_SHORT
     * share one message; any value not listed gets the general playback error.
     */
    public static int getErrorStringId(PlaybackError playbackError) {
        switch (playbackError) {
            case SAMPLE_RATE_NOT_SUPPORTED:
                return R.string.sample_rate_not_supported;
            case BIT_DEPTH_NOT_SUPPORTED:
                return R.string.bit_depth_not_supported;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                return R.string.num_channels_not_supported;
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                return R.string.audio_duration_too_short;
            case UNKNOWN_FILE_FORMAT:
                return R.string.unknown_file_format;
            case UNSUPPORTED_FILE_FORMAT:
                return R.string.unsupported_file_format;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                return R.string.could_not_connect_to_streaming_server;
            case INVALID_METADATA:
                return R.string.tracks_in_queue_invalid_metadata;
            default:
                return R.string.playback_error;
        }
    }
}
