package com.solrovia.garrabex.brivalor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.brivalor.BrivaLorSingleton;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.ArrayList;
import java.util.List;

import app.brivalor.collection.CollectedAlbumFragment;
import app.brivalor.collection.CollectedPlaylistFragment;
import app.brivalor.collection.CollectedSongsFragment;
import app.brivalor.collection.FavoriteStationsFragment;
import app.brivalor.collection.MyPlaylistsFragment;
import app.brivalor.fragment.AlbumTracksFragment;
import app.brivalor.fragment.AlertDialogFragment;
import app.brivalor.fragment.ArtistAlbumsFragment;
import app.brivalor.fragment.BrivalorSettingsFragment;
import app.brivalor.fragment.ErrorDialogFragment;
import app.brivalor.fragment.MainMenuFragment;
import app.brivalor.fragment.MyLibraryFragment;
import app.brivalor.fragment.PlaylistTracksFragment;
import app.brivalor.search.BrivaLorSearchFragment;
import app.brivalor.search.SearchAlbumsFragment;
import app.brivalor.search.SearchArtistsFragment;
import app.brivalor.search.SearchPlaylistsFragment;
import app.brivalor.search.SearchTracksFragment;
import brivalor.fragments.BrivalorStationFragment;
import brivalor.fragments.BrivalorTrackFragment;
import brivalor.fragments.NowPlayingLoadingFragment;
import brivalor.fragments2.GenreStationsFragment;
import brivalor.fragments2.RadioFragment;
import brivalor.login.BrivalorAccountExpiredFragment;
import brivalor.login.BrivalorAuthFragment;
import brivalor.login.BrivalorAutoLoginFragment;
import brivalor.login.BrivalorIntroFragment;
import brivalor.ui.AlbumCategoryFragment;
import brivalor.ui.ChartsFragment;
import brivalor.ui.FeaturedFragment;
import brivalor.ui.FeaturedPlaylistsFragment;
import brivalor.ui.HitsFragment;
import brivalor.ui.NewHitsFragment;

/**
 * Hosts the BrivaLor screens. The screens ask for each other by local broadcast; this activity
 * shows the screen each action names, with the broadcast's extras as its arguments. Sign-in goes
 * through the BrivaLor sign-in page in the browser, which returns to this activity with an
 * authorization code (brivalor_redirect_uri). Broadcasts that arrive while the activity is paused
 * are replayed when it resumes.
 */
public class BrivaLorActivity extends GarraBexAppCompatActivityWithMasterVolume {

    static final String PREF_AUTHORIZE_URL = "brivalor_authorize_url";
    static final String DEFAULT_AUTHORIZE_URL = "http://127.0.0.1:8089/brivalor/oauth/authorize";
    static final String REDIRECT_URI = "garrabex-brivalor://auth";

    private static final String[] ACTIONS = {
            "com.solrovia.garrabex.brivalor.launch_fragment",
            "com.solrovia.garrabex.brivalor.login_fragment",
            "com.solrovia.garrabex.brivalor.authorize_success",
            "com.solrovia.garrabex.brivalor.account_expired_warning",
            "com.solrovia.garrabex.brivalor.auto_login_success",
            "com.solrovia.garrabex.brivalor.auto_login_fail",
            "com.solrovia.garrabex.brivalor.navigate_back_to_main_menu",
            "com.solrovia.garrabex.brivalor.sign_out",
            "com.solrovia.garrabex.brivalor.brivalor_app",
            "com.solrovia.garrabex.brivalor.launch_hits_fragment",
            "com.solrovia.garrabex.brivalor.launch_new_hits_fragment",
            "com.solrovia.garrabex.brivalor.charts",
            "com.solrovia.garrabex.brivalor.featured",
            "com.solrovia.garrabex.brivalor.featured_playlist",
            "com.solrovia.garrabex.brivalor.category_albums_fragment",
            "com.solrovia.garrabex.brivalor.radio_fragment",
            "com.solrovia.garrabex.brivalor.gener_station_fragment",
            "com.solrovia.garrabex.brivalor.my_playlists_fragment",
            "com.solrovia.garrabex.brivalor.my_library_fragment",
            "com.solrovia.garrabex.brivalor.settings_fragment",
            "com.solrovia.garrabex.brivalor.favorite_stations_fragment",
            "com.solrovia.garrabex.brivalor.collected_songs_fragment",
            "com.solrovia.garrabex.brivalor.collected_albums_fragment",
            "com.solrovia.garrabex.brivalor.collected_playlists_fragment",
            "com.solrovia.garrabex.brivalor.playlist_contents_fragment",
            "com.solrovia.garrabex.brivalor.album_contents_fragment",
            "com.solrovia.garrabex.brivalor.launch_artist_contents_fragment",
            "com.solrovia.garrabex.brivalor.search_fragment",
            "com.solrovia.garrabex.brivalor.launch_search_tracks_fragment",
            "com.solrovia.garrabex.brivalor.launch_search_albums_fragment",
            "com.solrovia.garrabex.brivalor.launch_search_artist_fragment",
            "com.solrovia.garrabex.brivalor.launch_search_playlist_fragment",
            "com.solrovia.garrabex.brivalor.launch_now_playing_loading",
            "com.solrovia.garrabex.brivalor.now_playing_tracks_fragment",
            "com.solrovia.garrabex.brivalor.launch_now_playing_station_fragment",
            "com.solrovia.garrabex.brivalor.now_playing_failure",
            "com.solrovia.garrabex.brivalor.launch_alert_dialog",
            "com.solrovia.garrabex.brivalor.load_failed"
    };

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver receiver;
    private boolean resumed;
    private final List<Intent> pendingIntents = new ArrayList<>();

    /**
     * The message shown for a playback that could not start, or -1 for none.
     */
    public static int getErrorMessageResId(PlaybackError playbackError) {
        if (playbackError == null) {
            return -1;
        }
        switch (playbackError) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                return StringResourceIds.errorFileTooSmall;
            case SAMPLE_RATE_NOT_SUPPORTED:
                return StringResourceIds.errorSampleRateNotSupported;
            case BIT_DEPTH_NOT_SUPPORTED:
                return StringResourceIds.errorBitDepthNotSupported;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                return StringResourceIds.errorChannelsNotSupported;
            case UNKNOWN_FILE_FORMAT:
                return StringResourceIds.errorUnknownFileFormat;
            case UNSUPPORTED_FILE_FORMAT:
                return StringResourceIds.errorUnsupportedFileFormat;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                return StringResourceIds.errorCouldNotConnect;
            case INVALID_URL:
                return StringResourceIds.errorInvalidUrl;
            case NO_ERROR:
            case INVALID_METADATA:
                return -1;
            default:
                return StringResourceIds.errorCouldNotConnect;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brivalor_activity);
        setupToolbar();

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        BrivaLorSingleton.getInstance().initCache(getApplicationContext());

        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!resumed) {
                    pendingIntents.add(intent);
                    return;
                }
                handleAction(intent);
            }
        };
        localBroadcastManager.registerReceiver(receiver, filter);

        if (savedInstanceState == null) {
            String authCode = authorizationCodeOf(getIntent());
            if (authCode != null) {
                // A redirect that starts the screen carries no extras and finds the manager not
                // yet initialized.
                getIntent().putExtras(new Bundle());
                if (!BrivalorManager.getInstance().isInitialized()) {
                    BrivalorManager.getInstance().initialize(getApplicationContext(), getPackageName());
                }
                showAuthorization(authCode);
            } else {
                showStart();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The sign-in page's redirect carries no extras; it keeps the zone extras the screen has.
        intent.putExtras(getIntent());
        super.onNewIntent(intent);
        setIntent(intent);
        String authCode = authorizationCodeOf(intent);
        if (authCode != null) {
            showAuthorization(authCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        List<Intent> waiting = new ArrayList<>(pendingIntents);
        pendingIntents.clear();
        for (Intent intent : waiting) {
            handleAction(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (localBroadcastManager != null && receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }

    private static String authorizationCodeOf(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data != null && REDIRECT_URI.equals(data.getScheme() + "://" + data.getHost())) {
            return data.getQueryParameter("code");
        }
        return null;
    }

    /**
     * A signed-in user starts at the main menu after the stored sign-in is refreshed; anyone else
     * at the introduction.
     */
    private void showStart() {
        BrivalorManager manager = BrivalorManager.getInstance();
        if (!manager.isInitialized()) {
            manager.initialize(getApplicationContext(), getPackageName());
        }
        clearBackStack();
        if (manager.isLoggedIn() || hasStoredLogin()) {
            showFragment(new BrivalorAutoLoginFragment(), null, "BrivalorAutoLoginFragment", false);
        } else {
            showFragment(new BrivalorIntroFragment(), null, "BrivalorIntroFragment", false);
        }
    }

    private boolean hasStoredLogin() {
        return !BrivalorManager.getInstance().getAccessToken().isEmpty();
    }

    private void showAuthorization(String authCode) {
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.brivalor.auth_code", authCode);
        showFragment(new BrivalorAuthFragment(), args, "BrivalorAuthFragment", false);
    }

    /**
     * Opens the BrivaLor sign-in page; it returns to this activity through the redirect URI.
     */
    private void openSignInPage() {
        String page = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_AUTHORIZE_URL, DEFAULT_AUTHORIZE_URL);
        Uri uri = Uri.parse(page).buildUpon()
                .appendQueryParameter("client_id", String.valueOf(BrivaLorConstants.resolvePackage(getPackageName())))
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "code")
                .build();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void handleAction(Intent intent) {
        Bundle extras = intent.getExtras();
        switch (intent.getAction()) {
            case "com.solrovia.garrabex.brivalor.launch_fragment":
                showStart();
                break;
            case "com.solrovia.garrabex.brivalor.login_fragment":
                openSignInPage();
                break;
            case "com.solrovia.garrabex.brivalor.authorize_success":
            case "com.solrovia.garrabex.brivalor.auto_login_success":
                clearBackStack();
                showFragment(new MainMenuFragment(), extras, "MainMenuFragment", false);
                break;
            case "com.solrovia.garrabex.brivalor.account_expired_warning":
                clearBackStack();
                showFragment(new BrivalorAccountExpiredFragment(), extras, "BrivalorAccountExpiredFragment", false);
                break;
            case "com.solrovia.garrabex.brivalor.auto_login_fail":
                clearBackStack();
                showFragment(new BrivalorIntroFragment(), extras, "BrivalorIntroFragment", false);
                break;
            case "com.solrovia.garrabex.brivalor.navigate_back_to_main_menu":
                finish();
                break;
            case "com.solrovia.garrabex.brivalor.sign_out":
                BrivalorManager.getInstance().stop();
                clearBackStack();
                showFragment(new BrivalorIntroFragment(), null, "BrivalorIntroFragment", false);
                break;
            case "com.solrovia.garrabex.brivalor.brivalor_app": {
                Intent launch = getPackageManager().getLaunchIntentForPackage(BrivaLorConstants.getBrivalorPackage());
                startActivity(launch != null ? launch
                        : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BrivaLorConstants.getBrivalorPackage())));
                break;
            }
            case "com.solrovia.garrabex.brivalor.launch_hits_fragment":
                showFragment(new HitsFragment(), extras, "HitsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.launch_new_hits_fragment":
                showFragment(new NewHitsFragment(), extras, "NewHitsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.charts":
                showFragment(new ChartsFragment(), extras, "ChartsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.featured":
                showFragment(new FeaturedFragment(), extras, "FeaturedFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.featured_playlist":
                showFragment(new FeaturedPlaylistsFragment(), extras, "FeaturedPlaylistsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.category_albums_fragment":
                showFragment(new AlbumCategoryFragment(), extras, "AlbumCategoryFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.radio_fragment":
                showFragment(new RadioFragment(), extras, "RadioFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.gener_station_fragment":
                showFragment(new GenreStationsFragment(), extras, "GenreStationsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.my_playlists_fragment":
                showFragment(new MyPlaylistsFragment(), extras, "MyPlaylistsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.my_library_fragment":
                showFragment(new MyLibraryFragment(), extras, "MyLibraryFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.settings_fragment":
                showFragment(new BrivalorSettingsFragment(), extras, "BrivalorSettingsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.favorite_stations_fragment":
                showFragment(new FavoriteStationsFragment(), extras, "FavoriteStationsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.collected_songs_fragment":
                showFragment(new CollectedSongsFragment(), extras, "CollectedSongsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.collected_albums_fragment":
                showFragment(new CollectedAlbumFragment(), extras, "CollectedAlbumFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.collected_playlists_fragment":
                showFragment(new CollectedPlaylistFragment(), extras, "CollectedPlaylistFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.playlist_contents_fragment":
                showFragment(new PlaylistTracksFragment(), extras, "PlaylistTracksFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.album_contents_fragment":
                showFragment(new AlbumTracksFragment(), extras, "AlbumTracksFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.launch_artist_contents_fragment":
                showFragment(new ArtistAlbumsFragment(), extras, "ArtistAlbumsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.search_fragment":
                showFragment(new BrivaLorSearchFragment(), extras, "BrivaLorSearchFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.launch_search_tracks_fragment":
                showFragment(new SearchTracksFragment(), extras, "SearchTracksFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.launch_search_albums_fragment":
                showFragment(new SearchAlbumsFragment(), extras, "SearchAlbumsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.launch_search_artist_fragment":
                showFragment(new SearchArtistsFragment(), extras, "SearchArtistsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.launch_search_playlist_fragment":
                showFragment(new SearchPlaylistsFragment(), extras, "SearchPlaylistsFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.launch_now_playing_loading":
                showFragment(new NowPlayingLoadingFragment(), extras, "NowPlayingLoadingFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.now_playing_tracks_fragment":
                popNowPlayingLoading();
                showFragment(new BrivalorTrackFragment(), extras, "NowPlayingFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.launch_now_playing_station_fragment":
                popNowPlayingLoading();
                showFragment(new BrivalorStationFragment(), extras, "NowPlayingFragment", true);
                break;
            case "com.solrovia.garrabex.brivalor.now_playing_failure": {
                popNowPlayingLoading();
                int messageId = intent.getIntExtra("com.solrovia.garrabex.brivalor.extra.error_code", -1);
                if (messageId > 0) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case "com.solrovia.garrabex.brivalor.launch_alert_dialog": {
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setArguments(extras);
                dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
                break;
            }
            case "com.solrovia.garrabex.brivalor.load_failed": {
                ErrorDialogFragment dialog = new ErrorDialogFragment();
                dialog.setArguments(extras);
                dialog.show(getSupportFragmentManager(), "ErrorDialogFragment");
                break;
            }
            default:
                break;
        }
    }

    private void popNowPlayingLoading() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0 && "NowPlayingLoadingFragment".equals(fragmentManager.getBackStackEntryAt(count - 1).getName())) {
            fragmentManager.popBackStackImmediate();
        }
    }

    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void showFragment(Fragment fragment, Bundle args, String tag, boolean addToBackStack) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.brivalor_fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
