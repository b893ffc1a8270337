package app.tidal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.tidal.ShadowGarraBexTidalSDKJNI;
import stubs.tidal.TidalSignInServer;

/**
 * Tidal sign-in: the login screen loads the sign-in page, its web view catches the page's
 * redirect and hands the code on, and the authorize screen signs in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalWebSignInTest {

    private TidalSignInServer signIn;
    private AppCompatActivity host;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexTidalSDKJNI.reset();
        signIn = new TidalSignInServer();
        TidalConstants.loginUrl = signIn.getBaseUrl();
        System.setProperty("garrabex.tidal.images_url", "http://127.0.0.1:1/images/");
        TidalApi.getInstance().initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_WithActionBar);
        host = controller.setup().get();
        IntentFilter filter = new IntentFilter("com.solrovia.garrabex.tidal.auth_code_received");
        filter.addAction("com.solrovia.garrabex.tidal.login_success");
        filter.addAction("com.solrovia.garrabex.tidal.login_fail");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        TidalApi.getInstance().clearSession(true);
        signIn.stop();
    }

    private void show(Fragment fragment) {
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    private Intent await(String action) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The user fills in the page the web view shows; the page answers with a redirect. */
    private String submitPage(String authUrl, String password) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : authUrl.substring(authUrl.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv[1]);
        }
        form.put("username", "tidal.listener@example.org");
        form.put("password", password);
        HttpURLConnection c = (HttpURLConnection) new URL(signIn.getBaseUrl() + "/authorize").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(TidalSignInServer.formBody(form).getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
    }

    private WebView webViewOnPage() throws Exception {
        show(new TidalLoginFragment());
        WebView webView = host.findViewById(ViewIds.webView);
        for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(signIn.getBaseUrl() + "/authorize?"));
        return webView;
    }

    @Test
    public void theCaughtRedirectSignsIn() throws Exception {
        WebView webView = webViewOnPage();
        String redirect = submitPage(shadowOf(webView).getLastLoadedUrl(), "stand-in-tidal-1");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

        Intent codeReceived = await("com.solrovia.garrabex.tidal.auth_code_received");
        assertNotNull(codeReceived);
        AuthorizeFragment authorize = new AuthorizeFragment();
        authorize.setArguments(new Bundle(codeReceived.getExtras()));
        show(authorize);

        assertNotNull(await("com.solrovia.garrabex.tidal.login_success"));
        assertTrue(TidalApi.getInstance().isLoggedIn());
        assertEquals("tidal.listener@example.org", TidalApi.getInstance().getUsername());
    }
}
