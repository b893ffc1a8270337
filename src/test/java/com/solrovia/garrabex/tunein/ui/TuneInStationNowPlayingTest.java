package com.solrovia.garrabex.tunein.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.tunein.models.FavoritesDataSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.tunein.TuneInManager;
import app.ui.ListItemConfig;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import nowplaying.NowPlayingStationsFragment;
import stubs.speakers.SimulatedSpeakers;
import stubs.tunein.ShadowGarraBexTuneInSDKJNI;
import stubs.tunein.TuneInSignInServer;

/**
 * TuneIn: the source browser opens TuneIn with no one signed in; after the phone's location
 * fix its sign-in screen's button opens the sign-in page, whose redirect the web view catches: a code
 * the service never issued is refused, the listener's signs in and the directory lists each category
 * and station once. Signed in so: a station tapped in a
 * category plays on the zone's speaker and the stations now-playing screen shows its title; Follow in a
 * station's row menu adds it to the listener's favourites and says so; the directory's search entry lists the
 * stations it finds, keeps the query among the recent searches and plays the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TuneInStationNowPlayingTest {

    @Rule
    public SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private TuneInSignInServer signInPage;
    private ActivityController<TuneInActivity> screen;

    private static Fragment top(TuneInActivity activity, String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of the screen's list titled so, as a user would. */
    private static boolean tap(Fragment screen, String title) {
        ListView list = screen == null || screen.getView() == null ? null : ListScreens.findList(screen.getView());
        for (int position = 0; list != null && position < list.getCount(); position++) {
            Object row = list.getItemAtPosition(position);
            // a header row above a result bears its title too and carries nothing to open
            if (row instanceof ListItemConfig && title.equals(String.valueOf(((ListItemConfig) row).getTitle()))
                    && ((ListItemConfig) row).getPayload() != null) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }

    /** Opens TuneIn as the source browser does, with no one signed in. */
    private TuneInActivity openTuneIn() throws Exception {
        ShadowGarraBexTuneInSDKJNI.reset();
        signInPage = new TuneInSignInServer();
        System.setProperty("garrabex.tunein.login_url", signInPage.getBaseUrl().replaceAll("/$", ""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION");
        screen = ServiceScreens.open(TuneInActivity.class);
        // the phone's location fix, which TuneIn waits for before its sign-in screen
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.1);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return screen.get();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // signed out again, or the next test would open on the main menu
            TuneInManager.Companion.getInstance().reset();
            screen.destroy();
        }
        if (signInPage != null) {
            signInPage.stop();
        }
    }

    /** Taps the sign-in screen's button, signs the listener in on the page it loads and returns the page's redirect. */
    private static String signInOnThePage(TuneInActivity activity) throws Exception {
        assertTrue("no sign-in button", waitFor(() -> top(activity, "tunein.SignInFragment") != null && top(activity, "tunein.SignInFragment").isResumed()
                && top(activity, "tunein.SignInFragment").getView().findViewById(ViewIds.login_button).getVisibility() == View.VISIBLE));
        top(activity, "tunein.SignInFragment").getView().findViewById(ViewIds.login_button).performClick();
        assertTrue("no sign-in page", waitFor(() -> page(activity) != null && shadowOf(page(activity)).getLastLoadedUrl() != null));
        String url = shadowOf(page(activity)).getLastLoadedUrl();
        HttpURLConnection post = (HttpURLConnection) new URL(url.substring(0, url.indexOf('?'))).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write((url.substring(url.indexOf('?') + 1) + "&username=listener&password=tune-in-7").getBytes(StandardCharsets.UTF_8));
        }
        return post.getHeaderField("Location");
    }

    private static WebView page(TuneInActivity activity) {
        Fragment web = top(activity, "tunein.WebLoginFragment");
        return web == null || !web.isResumed() ? null : web.getView().findViewById(ViewIds.webView);
    }

    /** The page's web view is sent to the redirect, which its client catches. */
    private static void follow(TuneInActivity activity, String redirect) {
        WebView page = page(activity);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(redirect); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        });
    }

    private TuneInActivity openAndSignIn() throws Exception {
        TuneInActivity activity = openTuneIn();
        follow(activity, signInOnThePage(activity));
        return activity;
    }

    @Test
    public void theSignInScreenRefusesAWrongCodeThenSignsInFromThePageAndListsEachCategoryOnce() throws Exception {
        TuneInActivity activity = openTuneIn();
        // a redirect whose code the service never issued (a stale page) is refused
        follow(activity, signInOnThePage(activity).replace("code-listener", "code-stale"));
        assertTrue("not refused", waitFor(() -> activity.getString(R.string.invalid_credentials).equals(ShadowToast.getTextOfLatestToast())
                && top(activity, "tunein.SignInFragment").isResumed()
                && top(activity, "tunein.SignInFragment").getView().findViewById(ViewIds.login_button).getVisibility() == View.VISIBLE));
        assertTrue(TuneInManager.Companion.getInstance().isReady());

        follow(activity, signInOnThePage(activity));
        String menu = "com.solrovia.garrabex.tunein.main_menu_fragment";
        assertTrue("no categories", waitFor(() -> top(activity, menu) != null && ListScreens.titles(top(activity, menu)).contains("Talk")));
        assertEquals("listener", TuneInManager.Companion.getInstance().getUserId());
        assertEquals(Arrays.asList("Local Radio", "Jazz", "Podcasts", "Talk", activity.getString(R.string.tunein_account_title)),
                ListScreens.titles(top(activity, menu)));
        assertTrue(tap(top(activity, menu), "Jazz"));
        assertTrue("no stations", waitFor(() -> ListScreens.titles(top(activity, menu)).contains("River Jazz")));
        assertEquals(Arrays.asList("River Jazz", "Blue Note Jazz", "Late Jazz Hours"), ListScreens.titles(top(activity, menu)));
    }

    @Test
    public void aStationTappedInACategoryShowsOnTheStationsNowPlayingScreen() throws Exception {
        TuneInActivity activity = openAndSignIn();
        String menu = "com.solrovia.garrabex.tunein.main_menu_fragment";
        assertTrue("no categories", waitFor(() -> tap(top(activity, menu), "Jazz")));
        assertTrue("no stations", waitFor(() -> tap(top(activity, menu), "River Jazz")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        String stations = "com.solrovia.garrabex.tunein.now_playing_stations_fragment";
        assertTrue("no stations now-playing screen", waitFor(() -> top(activity, stations) instanceof NowPlayingStationsFragment
                && top(activity, stations).isResumed()));
        View screen = top(activity, stations).getView();
        assertEquals("River Jazz", ((TextView) screen.findViewById(R.id.shared_np_line1)).getText().toString());

        StartScreens.savePicture(activity, new File("target/pictures/tunein-station-now-playing.png"));
        assertEveryLineWhole(activity, screen);

        // a tap on the art shows the station's details beside it
        screen.findViewById(R.id.shared_np_album_art).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("River Jazz", ((TextView) screen.findViewById(R.id.I8)).getText().toString());
        assertEveryLineWhole(activity, screen);
    }

    /** Every line of the screen shows whole, above the zone footer, and no other view shows over it. */
    private static void assertEveryLineWhole(Activity activity, View screen) {
        Rect footer = bounds(activity.findViewById(R.id.speakerScreen));
        List<View> shown = shownViews(screen, new ArrayList<>());
        for (View line : shown) {
            if (line instanceof TextView && ((TextView) line).length() > 0) {
                Rect seen = new Rect();
                assertTrue(line + " cut off", line.getGlobalVisibleRect(seen) && seen.equals(bounds(line)) && seen.bottom <= footer.top);
                for (View other : shown) {
                    Rect over = new Rect();
                    assertTrue(line + " covered by " + other, other == line || !other.getGlobalVisibleRect(over) || !Rect.intersects(seen, over));
                }
            }
        }
    }

    /** The innermost views under the view that are shown and have a size. */
    private static List<View> shownViews(View view, List<View> shown) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownViews(((ViewGroup) view).getChildAt(i), shown);
            }
        } else if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
            shown.add(view);
        }
        return shown;
    }

    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void followFromAStationsRowMenuAddsItToTheFavourites() throws Exception {
        TuneInActivity activity = openAndSignIn();
        String menu = "com.solrovia.garrabex.tunein.main_menu_fragment";
        assertTrue("no categories", waitFor(() -> tap(top(activity, menu), "Jazz")));
        assertTrue("no stations", waitFor(() -> top(activity, menu) != null
                && ListScreens.titles(top(activity, menu)).contains("River Jazz")));

        ListView list = ListScreens.findList(top(activity, menu).getView());
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof ListItemConfig)
                || !"River Jazz".equals(String.valueOf(((ListItemConfig) list.getItemAtPosition(position)).getTitle()))) {
            position++;
        }
        list.getAdapter().getView(position, null, list).findViewById(ViewIds.menuIconView).performClick();
        ShadowLooper.idleMainLooper();
        ListView rowMenu = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int follow = 0;
        while (((MenuItem) rowMenu.getItemAtPosition(follow)).getItemId() != R.id.follow) {
            follow++;
        }
        MenuItem followItem = (MenuItem) rowMenu.getItemAtPosition(follow);
        // the menu asks the directory whether the station is followed before it offers Follow
        assertTrue(waitFor(() -> activity.getString(R.string.tunein_follow_menu_item_string).equals(String.valueOf(followItem.getTitle()))));
        rowMenu.performItemClick(null, follow, follow);

        assertTrue("not among the favourites", waitFor(() -> {
            FavoritesDataSet favourites = TuneInManager.Companion.getInstance().getFavorites();
            return favourites != null && favourites.getItemsCount() == 1 && "s1003".equals(favourites.getItems()[0].getGuideId());
        }));
        // the screen confirms the follow, not an unfollow
        assertTrue("no follow message", waitFor(() -> activity.getString(R.string.tunein_follow_message, "River Jazz")
                .equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aSearchEntryOfTheDirectoryFindsStationsAndPlaysOne() throws Exception {
        TuneInActivity activity = openAndSignIn();
        // the directory's search entry searches for its own title
        assertTrue("no search entry", waitFor(() -> tap(top(activity, "com.solrovia.garrabex.tunein.main_menu_fragment"), "Talk")));
        String search = "com.solrovia.garrabex.tunein.search_fragment";
        assertTrue("no results", waitFor(() -> top(activity, search) != null
                && ListScreens.titles(top(activity, search).getChildFragmentManager().findFragmentByTag("SearchResultFragment")).contains("Garden Talk")));
        Fragment results = top(activity, search).getChildFragmentManager().findFragmentByTag("SearchResultFragment");
        assertTrue("the query was not kept", TuneInManager.Companion.getInstance().getRecentSearches().contains("Talk"));
        assertTrue(tap(results, "City Talk"));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("City Talk", speaker.nowPlayingTitle);
    }
}
