package com.solrovia.garrabex.dlna.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.dlna.adapter.DlnaMediaSource;
import app.ui.ListScreens;

/**
 * Job 27 from its activity, opened by the source browser's intent against the stand-in media
 * servers: the server used last time is reconnected and a folder of it browsed.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaMainActivityTest {

    private ActivityController<DlnaMainActivity> controller;

    @Before
    public void setUp() {
        // The app's DLNA provider starts the DLNA library, as at the app's start.
        assertTrue(new DlnaMediaSource().ensureSignedIn(RuntimeEnvironment.getApplication(), null, null));
    }

    @After
    public void tearDown() {
        controller.pause().destroy();
        // The screen started the speaker controller; stop it as the app's exit does.
        GarraBexController.getInstance().shutdown();
    }

    private DlnaMainActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DlnaMainActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0);
        controller = Robolectric.buildActivity(DlnaMainActivity.class, intent).setup();
        return controller.get();
    }

    private static Fragment shown(DlnaMainActivity activity, String tag, String contentId) throws Exception {
        Fragment[] found = new Fragment[1];
        ListScreens.waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            found[0] = f != null && f.getView() != null && (contentId == null
                    || contentId.equals(f.getArguments().getString("com.solrovia.garrabex.dlna.extras.content_id"))) ? f : null;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void reconnectsTheLastServerAndBrowsesAFolder() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastKnownMediaServer", "uuid:4d696e69-444c-164e-9d41-b827eb000001").commit();
        DlnaMainActivity activity = open();

        Fragment root = shown(activity, "ContentFragment", "0");
        assertEquals("Study NAS", DlnaManager.getInstance().getSelectedServer().getDeviceName());
        ListView list = ListScreens.filledList(root);
        assertEquals(Arrays.asList("Music", "Photos"), ListScreens.titles(root));

        list.performItemClick(null, ListScreens.titles(root).indexOf("Music") + list.getHeaderViewsCount(), 0);
        Fragment music = shown(activity, "ContentFragment", "1");
        ListScreens.filledList(music);
        assertEquals(Arrays.asList("Blue Train", "Kind of Blue"), ListScreens.titles(music));
    }
}
