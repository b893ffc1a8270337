package com.solrovia.garrabex.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.Button;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 7 (legacy setup chain and its WPS branch): the no-password screen sets its toolbar as the
 * action bar and its connect button moves on to the connecting screen; the WPS intro screen sets
 * the setup font on its texts and its button opens the router screen; the router screen ends on the
 * WPS failure screen when no speaker joins.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacySetupScreensTest {

    @Test
    public void noPasswordScreenHasItsToolbarAndConnectMovesOn() {
        SetupNoPasswordActivity activity = Robolectric.buildActivity(SetupNoPasswordActivity.class).setup().get();

        assertNotNull(activity.getSupportActionBar());
        activity.findViewById(R.id.primary_button).performClick();
        assertEquals(SetupConnectingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wpsIntroSetsTheSetupFontAndOpensTheRouterScreen() {
        SetupWpsGarraBexActivity activity = Robolectric.buildActivity(SetupWpsGarraBexActivity.class).setup().get();

        Button next = activity.findViewById(R.id.primaryButton);
        assertEquals(Typeface.create(activity.getString(R.string.setup_custom_font), Typeface.NORMAL), next.getTypeface());
        next.performClick();
        assertEquals(SetupWpsRouterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wpsRouterScreenEndsOnTheFailureScreenWhenNoSpeakerJoins() throws Exception {
        ActivityController<SetupWpsRouterActivity> router = Robolectric.buildActivity(SetupWpsRouterActivity.class).setup();
        SetupWpsRouterActivity activity = router.get();

        // No speaker finished its WPS setup, so after its wait the screen opens the failure outcome.
        activity.findViewById(R.id.primaryButton).performClick();
        Intent[] next = new Intent[1];
        assertTrue(SpeakerTestSetup.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(SetupWpsConnectionFailActivity.class.getName(), next[0].getComponent().getClassName());
        router.pause().stop().destroy();
    }
}
