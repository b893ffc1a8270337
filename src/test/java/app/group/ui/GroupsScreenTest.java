package app.group.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup2;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.speaker.group.GroupMembershipLoader;
import app.ui.ListItemConfig;
import app.ui.ListScreens;

/**
 * Job 13 (speaker groups, from the screen): the groups screen lists the group the speakers carry with its members,
 * and tapping it opens the group's speaker selection for editing; its row menu renames and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GroupsScreenTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    private AppCompatActivity activity;
    private ListView list;

    /** Makes the group Downstairs on the speakers and opens the groups screen; answers the group's row. */
    private int openGroupsScreen() throws Exception {
        assertTrue(waitFor(() -> speakers.discovered("Kitchen") != null && speakers.discovered("Den") != null));
        new GroupMembershipLoader(RuntimeEnvironment.getApplication(), "Downstairs",
                Arrays.asList(speakers.discovered("Kitchen"), speakers.discovered("Den")), null).loadInBackground();
        assertTrue(waitFor(() -> !speakers.controller().getGroups().isEmpty()));

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        activity = host.setup().get();
        GroupsFragment fragment = new GroupsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        list = fragment.getView().findViewById(android.R.id.list);
        assertNotNull(list);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
        // Groups left on the speakers by earlier tests may be listed too: answer this test's group.
        int position = list.getHeaderViewsCount();
        while (!(list.getAdapter().getItem(position) instanceof ListItemConfig)
                || !"Downstairs".equals(String.valueOf(((ListItemConfig) list.getAdapter().getItem(position)).getTitle()))) {
            position++;
        }
        return position;
    }

    @Test
    public void listsTheGroupAndTapOpensItForEditing() throws Exception {
        int position = openGroupsScreen();
        final Intent[] opened = new Intent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened[0] = intent;
            }
        }, new IntentFilter("com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment"));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

        assertTrue(waitFor(() -> opened[0] != null));
        assertEquals("Downstairs", opened[0].getStringExtra("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg"));
    }

    /** Opens the row menu of the group's row and picks the item with that id. */
    private void pickFromRowMenu(int position, int itemId) {
        list.getAdapter().getView(position, null, list).findViewById(ViewIds.menuIconView).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    @Test
    public void theRowMenuRenamesAndDeletesTheGroup() throws Exception {
        int position = openGroupsScreen();
        final Intent[] rename = new Intent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                rename[0] = intent;
            }
        }, new IntentFilter("com.solrovia.garrabex.speaker.garrabex_group_name_fragment"));

        pickFromRowMenu(position, R.id.menu_rename_group);
        assertTrue(waitFor(() -> rename[0] != null));
        assertEquals("Downstairs", ((DeviceGroup2) rename[0].getSerializableExtra(
                "com.solrovia.garrabex.speaker.garrabex_group_rename_serializable_arg")).getName());

        pickFromRowMenu(position, R.id.menu_delete_group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> speakers.controller().getGroups().stream()
                .noneMatch(g -> "Downstairs".equals(g.getName()))));
    }
}
