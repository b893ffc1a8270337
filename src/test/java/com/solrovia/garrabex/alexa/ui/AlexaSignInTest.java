package com.solrovia.garrabex.alexa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.identity.auth.device.SignInPage;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Voice-assistant setup (job 24): from the language screen, signing in with Amazon hands the code to
 * the speaker, which redeems it with its own proof key and reports itself signed in; the settings
 * screen then signs it out again. A code the speaker did not ask for is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaSignInTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    private static void send(AlexaActivity activity, String action, DeviceGroup device) {
        Intent intent = new Intent(action);
        intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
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

    @Test
    public void signInRegistersTheSpeakerAndSignOutClearsIt() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        DeviceGroup kitchen = speakers.awaitDiscovered("Kitchen");
        AlexaActivity activity = Robolectric.buildActivity(AlexaActivity.class).setup().get();
        send(activity, "com.solrovia.garrabex.alexa.ui.alexa_language_fragment", kitchen);
        activity.findViewById(ViewIds.signInButton).performClick();

        assertTrue(waitFor(SignInPage::isOpen));
        JSONObject account = SignInPage.account();
        SignInPage.submit(account.getString("email"), account.getString("password"));

        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AlexaThingsToTryFragment") != null));
        assertEquals("true", SimulatedSpeakers.byName("Kitchen").settings.get("alexaAuthorized"));
        assertTrue(speakers.controller().isAlexaRegistered(kitchen));

        send(activity, "com.solrovia.garrabex.alexa.ui.alexa_settings_fragment", kitchen);
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("AlexaSettingsFragment");
        assertTrue(waitFor(() -> signOutRow(settings) >= 0));
        ListScreens.findList(settings.getView()).performItemClick(null, signOutRow(settings), signOutRow(settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> !SimulatedSpeakers.byName("Kitchen").settings.containsKey("alexaAuthorized")));
        assertFalse(speakers.controller().isAlexaRegistered(kitchen));
    }

    @Test
    public void theSpeakerRefusesACodeItsProofKeyDoesNotMatch() throws Exception {
        DeviceGroup kitchen = speakers.awaitDiscovered("Kitchen");
        String[] metadata = speakers.controller().getAlexaServiceInfo(kitchen);
        assertEquals(3, metadata.length);
        assertEquals("00A0960A0002", metadata[1]);

        String clientId = SignInPage.account().getString("clientId");
        assertFalse(speakers.controller().authorizeAlexaProduct(kitchen, -1, "a-code-nobody-granted", clientId, "amzn://x"));
        assertFalse(speakers.controller().isAlexaRegistered(kitchen));
    }
}
