package com.solrovia.garrabex.alexa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.amazon.identity.auth.device.SignInPage;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import okhttp3.internal.platform.Platform;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.alexa.ConfigurationServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Voice-assistant setup, from Settings' row: from the language screen, signing in with
 * Amazon hands the code to the speaker, which redeems it with its own proof key and reports itself
 * signed in in the language chosen there; the settings screen's sounds row turns its notification
 * sounds on, and the settings screen then signs it out again. A code the speaker did not ask for is
 * refused. The connected-speaker setup, pointed at the configuration service by its custom base URL
 * screen, posts the speaker's signing request there after sign-in and hands the answer to the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaSignInTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    private static final String[] TRUST = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    private final String[] trustBefore = new String[TRUST.length];
    private ConfigurationServer service;
    private ActivityController<AlexaActivity> screen;
    private boolean started;

    /** The screen closes (it would take later tests' broadcasts), the account signs out, the stand-in stops and the trust settings go back. */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (started) {
            StartScreens.stop();
        }
        SignInPage.signOut();
        if (service != null) {
            service.stop();
            for (int i = 0; i < TRUST.length; i++) {
                if (trustBefore[i] == null) {
                    System.clearProperty(TRUST[i]);
                } else {
                    System.setProperty(TRUST[i], trustBefore[i]);
                }
            }
            // OkHttp keeps the TLS platform it found first: the next test finds Conscrypt again
            Platform.Companion.resetForTests(ReflectionHelpers.callInstanceMethod(Platform.Companion, "findPlatform"));
        }
    }

    private static int signOutRow(Fragment settings) {
        ListView list = settings == null || settings.getView() == null ? null : ListScreens.findList(settings.getView());
        for (int position = 0; list != null && position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && "list_item_alexa_sign_out".equals(((ListItemConfig) item).getPayload())) {
                return position;
            }
        }
        return -1;
    }

    /**
     * From the start, Settings' voice-assistant row opens the voice-assistant screen, whose Kitchen
     * row opens the speaker's settings. The rule's controller gives way to the one the app starts.
     */
    private AlexaActivity openKitchenFromSettings() throws Exception {
        SpeakerTestSetup.stop(speakers.controller());
        StartScreens.prepareStart();
        started = true;
        MainActivity main = StartScreens.walkToMainScreen();
        shadowOf(main).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(main, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_AMAZON_ALEXA"));
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AlexaActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(AlexaActivity.class, started).setup();
        AlexaActivity activity = screen.get();
        assertTrue(waitFor(() -> ListScreens.tap(activity.getSupportFragmentManager().findFragmentByTag("AlexaFragment"), "Kitchen")));
        return activity;
    }

    @Test
    public void signInInTheChosenLanguageRegistersTheSpeakerAndSignOutClearsIt() throws Exception {
        AlexaActivity activity = openKitchenFromSettings();
        DeviceGroup kitchen = SpeakerTestSetup.awaitDiscovered(GarraBexController.getInstance(), "Kitchen");
        StartScreens.tapListRow(activity, "AlexaSettingsFragment", "list_item_alexa_sign_in"::equals);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AlexaSplashScreenFragment") != null));
        StartScreens.tap(activity, ViewIds.continueButton);
        assertTrue(waitFor(() -> activity.findViewById(ViewIds.languageSpinner) != null));
        ((Spinner) activity.findViewById(ViewIds.languageSpinner)).setSelection(AlexaLocales.localeNames.indexOf("English (United Kingdom)"));
        activity.findViewById(ViewIds.signInButton).performClick();

        assertTrue(waitFor(SignInPage::isOpen));
        JSONObject account = SignInPage.account();
        SignInPage.submit(account.getString("email"), account.getString("password"));

        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AlexaThingsToTryFragment") != null));
        assertEquals("true", SimulatedSpeakers.byName("Kitchen").settings.get("alexaAuthorized"));
        assertEquals("en-GB", SimulatedSpeakers.byName("Kitchen").settings.get("locale"));
        assertTrue(GarraBexController.getInstance().isAlexaRegistered(kitchen));

        // Continue goes back to the speakers; the speaker's row opens its settings, whose sounds
        // row turns the notification sounds on on the speaker.
        StartScreens.tap(activity, ViewIds.continueButton);
        assertTrue(waitFor(() -> ListScreens.tap(activity.getSupportFragmentManager().findFragmentByTag("AlexaFragment"), "Kitchen")));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AlexaSettingsFragment") != null));
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("AlexaSettingsFragment");
        assertTrue("no sign-out row", waitFor(() -> signOutRow(settings) >= 0));
        StartScreens.tapListRow(activity, "AlexaSettingsFragment", "list_item_sounds"::equals);
        StartScreens.tapListRow(activity, "AlexaSoundsFragment", "list_item_notification_sounds"::equals);
        assertTrue(waitFor(() -> "true".equals(SimulatedSpeakers.byName("Kitchen").settings.get("notificationSounds"))));
        activity.onBackPressed();
        assertTrue(waitFor(() -> settings.isResumed() && signOutRow(settings) >= 0));
        ListScreens.findList(settings.getView()).performItemClick(null, signOutRow(settings), signOutRow(settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> !SimulatedSpeakers.byName("Kitchen").settings.containsKey("alexaAuthorized")));
        assertFalse(GarraBexController.getInstance().isAlexaRegistered(kitchen));
    }

    @Test
    public void theSpeakerRefusesACodeItsProofKeyDoesNotMatch() throws Exception {
        DeviceGroup kitchen = speakers.awaitDiscovered("Kitchen");
        String[] metadata = speakers.controller().getAlexaProductMetadata(kitchen);
        assertEquals(3, metadata.length);
        assertEquals("00A0960A0002", metadata[1]);

        String clientId = SignInPage.account().getString("clientId");
        assertFalse(speakers.controller().authorizeAlexaProduct(kitchen, -1, "a-code-nobody-granted", clientId, "amzn://x"));
        assertFalse(speakers.controller().isAlexaRegistered(kitchen));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which takes the stand-in's trust store from the test's settings
    public void connectedSpeakerSetupPostsToTheCustomUrlAndConfiguresTheSpeaker() throws Exception {
        ApplicationSingleton app = ApplicationSingleton.getInstance();
        app.init(RuntimeEnvironment.getApplication());
        // the debug options under which the setup screen offers the custom base URL
        app.putBooleanPreference("alexa_debug_settings_enabled", true);
        app.putBooleanPreference("feature_flags_enabled", true);
        JSONObject account = SignInPage.account();
        service = new ConfigurationServer(account.getString("email"), account.getString("userId"));
        for (int i = 0; i < TRUST.length; i++) {
            trustBefore[i] = System.getProperty(TRUST[i]);
        }
        System.setProperty(TRUST[0], new File(ConfigurationServer.class.getClassLoader().getResource(ConfigurationServer.KEY_STORE).toURI()).getPath());
        System.setProperty(TRUST[1], ConfigurationServer.KEY_STORE_PASSWORD);
        System.setProperty(TRUST[2], "PKCS12");
        // OkHttp keeps the TLS platform an earlier test found (Conscrypt, which is off here)
        Platform.Companion.resetForTests(ReflectionHelpers.callInstanceMethod(Platform.Companion, "findPlatform"));
        AlexaActivity activity = openKitchenFromSettings();
        StartScreens.tapListRow(activity, "AlexaSettingsFragment", "list_item_3pda_sign_in"::equals);
        String splash = "AlexaConnectedSpeakerSplashScreenFragment";
        ((Spinner) shown(activity, splash).getView().findViewById(ViewIds.base_url_spinner)).setSelection(2);
        assertTrue("no custom URL screen", waitFor(() -> shown(activity, "IFTTTCustomBaseUrlFragment") != null));
        EditText url = shown(activity, "IFTTTCustomBaseUrlFragment").getView().findViewById(ViewIds.base_url_edit_text);
        url.setText(service.getBaseUrl());
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue("not back on the setup screen", waitFor(() -> shown(activity, splash) != null));

        shown(activity, splash).getView().findViewById(ViewIds.authorize_button).performClick();
        assertTrue(waitFor(SignInPage::isOpen));
        SignInPage.submit(account.getString("email"), account.getString("password"));

        assertTrue("nothing posted", waitFor(() -> !service.getPosted().isEmpty()));
        assertTrue("the speaker was not configured", waitFor(() -> account.getString("email").equals(SimulatedSpeakers.byName("Kitchen").settings.get("alexa3pdaAccount"))));
        assertTrue("no skill screen after setup", waitFor(() -> shown(activity, "AbsAlexaConnectedSpeakerSkillFragment") != null));
    }

    /** The resumed screen of that tag, or null. */
    private static Fragment shown(AlexaActivity activity, String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isResumed() ? fragment : null;
    }
}
