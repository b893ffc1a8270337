package com.solrovia.garrabex.pandora.ui;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ViewIds;

import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.ui.ServiceScreens;

/**
 * Pandora as a user reaches it: tapped in the zone's source browser, signed in from the launch
 * screen's button on the sign-in page (the page stand-in's form is sent as the web view would
 * send it, and its redirect handed to the web view's client).
 */
public final class PandoraScreens {

    private PandoraScreens() {
    }

    /** The resumed screen of that tag once it shows, or null. */
    public static Fragment shown(ActivityController<PandoraActivity> screen, String tag) throws Exception {
        waitFor(() -> ServiceScreens.top(screen.get(), tag) != null);
        return ServiceScreens.top(screen.get(), tag);
    }

    /** Taps the launch screen's sign-in button; the web view once it has loaded the sign-in page. */
    public static WebView openSignInPage(ActivityController<PandoraActivity> screen) throws Exception {
        shown(screen, "PandoraLaunchFragment").getView().findViewById(ViewIds.loginButton).performClick();
        assertTrue(waitFor(() -> ServiceScreens.top(screen.get(), "PandoraAuthFragment") != null
                && shadowOf((WebView) screen.get().findViewById(ViewIds.authWebView)).getLastLoadedUrl() != null));
        return screen.get().findViewById(ViewIds.authWebView);
    }

    /** Sends the page's form filled in; the page's redirect, or null when it shows the form again. */
    public static String submit(WebView page, String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password="
                    + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
    }

    /** Opens Pandora from the source browser and signs in as the catalog's listener; its stations show. */
    public static ActivityController<PandoraActivity> openSignedIn() throws Exception {
        ActivityController<PandoraActivity> screen = ServiceScreens.open(PandoraActivity.class);
        WebView page = openSignInPage(screen);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, submit(page, "listener@example.org", "stand-in-pass-1")));
        assertTrue(shown(screen, "PandoraStationListFragment") != null);
        return screen;
    }
}
