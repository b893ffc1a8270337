package com.solrovia.garrabex.ixsavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVexErrorCode;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import app.brametec.IxsaVexErrorNotifier;
import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.ixsavex.IxsaVexServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * IxsaVex from its screen: the source browser opens IxsaVexActivity for a signed-out
 * user, who signs in, opens the mixes and taps one; it plays on the zone's speaker and the
 * now-playing screen shows its song; its next button skips until the account's skip limit, and
 * then the song stays and the skip-limit error is raised. A wrong password keeps the sign-in page,
 * which shows the service's message.
 */
@RunWith(RobolectricTestRunner.class)
public class IxsaVexActivityTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private IxsaVexServer server;
    private ActivityController<IxsaVexActivity> screen;
    private IxsaVexActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new IxsaVexServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ixsavex_api_base_url", server.getBaseUrl()).commit();
        // an earlier test's session would skip the sign-in page
        IxsaVex.getInstance().signOut(RuntimeEnvironment.getApplication());
        screen = ServiceScreens.open(IxsaVexActivity.class);
        activity = screen.get();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        // signing out also drops the playing mix, which the next test's first play would follow
        IxsaVex.getInstance().signOut(RuntimeEnvironment.getApplication());
        // a raised error waits for the screen to show it and keeps later errors out until then
        IxsaVexErrorNotifier.getInstance().clearError();
        server.stop();
    }

    private Fragment top(String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    private String text(String tag, int id) {
        return top(tag) == null ? null : String.valueOf(((TextView) top(tag).getView().findViewById(id)).getText());
    }

    private void signIn(String password) throws Exception {
        assertTrue("no sign-in page", waitFor(() -> top("LoginFragment") != null));
        Fragment login = top("LoginFragment");
        ((TextView) login.getView().findViewById(ViewIds.sign_in_username)).setText("sleeper@example.com");
        ((TextView) login.getView().findViewById(ViewIds.sign_in_password)).setText(password);
        login.getView().findViewById(ViewIds.sign_in_button).performClick();
    }

    @Test
    public void aMixPlaysOnTheZonesSpeaker() throws Exception {
        signIn("ixsavex-pass");
        String mixes = activity.getString(StringResourceIds.mixes);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), mixes)));
        assertTrue("no mixes", waitFor(() -> ListScreens.tap(top("AbsBrowseFragment"), "Deep Sleep Mix")));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("the zone's speaker never started", waitFor(() -> speaker.playing));
        assertEquals("Heavy Rain", speaker.nowPlayingTitle);
        assertTrue("no now-playing screen", waitFor(() -> "Heavy Rain".equals(text("NowPlayingFragment", R.id.shared_np_line1))));

        // back from the now-playing screen returns to the mixes
        activity.onBackPressed();
        assertTrue("back did not return to the mixes", waitFor(() -> top("AbsBrowseFragment") != null));
    }

    @Test
    public void nowPlayingSkipsUntilTheAccountsSkipLimit() throws Exception {
        signIn("ixsavex-pass");
        String mixes = activity.getString(StringResourceIds.mixes);
        assertTrue("no main menu", waitFor(() -> ListScreens.tap(top("MainMenuFragment"), mixes)));
        assertTrue("no mixes", waitFor(() -> ListScreens.tap(top("AbsBrowseFragment"), "Deep Sleep Mix")));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue("no now-playing screen", waitFor(() -> "Heavy Rain".equals(text("NowPlayingFragment", R.id.shared_np_line1))));

        // the catalog's account may skip three times; the mix goes on with its next songs
        for (String next : new String[] {"Deep Brown", "Light Rain", "Heavy Rain"}) {
            tapNext();
            assertTrue("no skip to " + next, waitFor(() -> next.equals(speaker.nowPlayingTitle)
                    && next.equals(text("NowPlayingFragment", R.id.shared_np_line1))));
        }
        assertEquals(3, server.getSkips());

        tapNext();
        assertTrue("no skip-limit error", waitFor(() -> {
            Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return error != null && ((IxsaVexException) error.getSerializableExtra("com.solrovia.garrabex.sdk.ixsavex.exception"))
                    .getErrorEnum() == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SKIP_LIMIT_REACHED;
        }));
        assertEquals(3, server.getSkips());
        assertEquals("Heavy Rain", speaker.nowPlayingTitle);
    }

    private void tapNext() {
        ArrayList<View> buttons = new ArrayList<>();
        top("NowPlayingFragment").getView().findViewsWithText(buttons, activity.getString(R.string.shared_np_next), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(buttons.get(0).isEnabled());
        buttons.get(0).performClick();
    }

    @Test
    public void aWrongPasswordKeepsTheSignInPage() throws Exception {
        signIn("wrong");
        // the service's own message replaces the screen's generic one
        assertTrue("no refusal shown", waitFor(() -> "Wrong e-mail or password".equals(text("LoginFragment", ViewIds.sign_in_message))));
        assertFalse(IxsaVex.getInstance().isLoggedIn());
    }
}
