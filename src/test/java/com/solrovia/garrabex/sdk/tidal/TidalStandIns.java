package com.solrovia.garrabex.sdk.tidal;


import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;
import stubs.tidal.ShadowGarraBexTidalSDKJNI;
import stubs.tidal.TidalSignInServer;

/**
 * What the Tidal playback tests share: the Tidal library and sign-in page stand-ins, the simulated
 * speakers with the Living Room paired in zone 0, and the sign-in a user makes on the page.
 */
public final class TidalStandIns {

    public final TidalSignInServer signIn;
    public final GarraBexController controller = GarraBexController.getInstance();
    public final PlayerFacade facade = PlayerFacade.getInstance();
    public final TidalApi api = TidalApi.getInstance();

    public TidalStandIns() throws Exception {
        ShadowGarraBexTidalSDKJNI.reset();
        signIn = new TidalSignInServer();
        TidalConstants.loginUrl = signIn.getBaseUrl();
        System.setProperty("garrabex.tidal.images_url", "http://127.0.0.1:1/images/");
        try {
            SpeakerTestSetup.startZone();
        } catch (AssertionError failedStart) {
            signIn.stop();
            throw failedStart;
        }
        api.initialize(RuntimeEnvironment.getApplication(), Brand.SOLROVIA);
    }

    public void stop() {
        api.clearSession(true);
        facade.releaseZone(ZoneId.ZONE_0);
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
        signIn.stop();
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    public DeviceGroup livingRoom() {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if ("Living Room".equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    /** The page's form as the web view submits it; the code from the redirect it answers. */
    public void signInOnPage() throws Exception {
        String authUrl = api.getAuthUrl(Brand.SOLROVIA);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : authUrl.substring(authUrl.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv[1]);
        }
        form.put("username", "tidal.listener@example.org");
        form.put("password", "stand-in-tidal-1");
        HttpURLConnection c = (HttpURLConnection) new URL(signIn.getBaseUrl() + "/authorize").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(TidalSignInServer.formBody(form).getBytes(StandardCharsets.UTF_8));
        }
        String redirect = c.getHeaderField("Location");
        String verifier = api.getSessionToken();
        api.clearSession();
        api.login(redirect.substring(redirect.indexOf('=') + 1, redirect.indexOf('&')), verifier);
    }
}
