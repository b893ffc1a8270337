package app.group.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.speaker.group.GroupMembershipLoader;
import app.ui.ListItemConfig;

/**
 * Job 13 (speaker groups, from the screen): the groups screen lists the group the speakers carry with its members,
 * and tapping it opens the group's speaker selection for editing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GroupsScreenTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void listsTheGroupAndTapOpensItForEditing() throws Exception {
        assertTrue(waitFor(() -> speakers.discovered("Kitchen") != null && speakers.discovered("Den") != null));
        new GroupMembershipLoader(RuntimeEnvironment.getApplication(), "Downstairs",
                Arrays.asList(speakers.discovered("Kitchen"), speakers.discovered("Den")), null).loadInBackground();
        assertTrue(waitFor(() -> !speakers.controller().getGroups().isEmpty()));

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity activity = host.setup().get();
        GroupsFragment fragment = new GroupsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = fragment.getView().findViewById(android.R.id.list);
        assertNotNull(list);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));

        final Intent[] opened = new Intent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened[0] = intent;
            }
        }, new IntentFilter("com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment"));
        // Groups left on the speakers by earlier tests may be listed too: tap this test's group.
        int position = list.getHeaderViewsCount();
        while (!(list.getAdapter().getItem(position) instanceof ListItemConfig)
                || !"Downstairs".equals(String.valueOf(((ListItemConfig) list.getAdapter().getItem(position)).getTitle()))) {
            position++;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        assertTrue(waitFor(() -> opened[0] != null));
        assertEquals("Downstairs", opened[0].getStringExtra("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg"));
    }
}
