package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.preset.ui2.PresetPlaybackFragment;

/**
 * Screens reached from the main screen's own menus: the overflow button opens the popup of the
 * main screen, whose preset list item opens the preset list; the speaker list's menu
 * button opens the list of the speakers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartReachTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = StartScreens.startToMainScreen();
    }

    @After
    public void tearDown() {
        StartScreens.stop();
    }

    @Test
    public void overflowPresetListOpensThePresetList() throws Exception {
        // The screens the tap opens, recorded as they attach (the start may still pop back to the
        // main screen afterwards).
        List<Fragment> opened = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager manager, Fragment fragment, Context context) {
                opened.add(fragment);
            }
        }, false);

        shadowOf(activity).clickMenuItem(R.id.overflowMenuId);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuPresetListId));

        // The zone card's own preset tab is a PresetPlaybackFragment too, without a tag.
        assertTrue(opened.toString(), StartScreens.waitFor(() -> opened.stream().anyMatch(fragment ->
                fragment instanceof PresetPlaybackFragment && "preset.ui.PresetFragment".equals(fragment.getTag()))));
    }

    @Test
    public void speakerListMenuOpensTheSpeakerList() throws Exception {
        StartScreens.openSpeakerList(activity);
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains("Living Room")));
        StartScreens.tap(activity, R.id.menu_button);

        // Its first item is the speaker list.
        ListView items = StartScreens.shownMenu(activity);
        assertNotNull(items);
        items.performItemClick(null, 0, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(StringResourceIds.speaker_list_title), title.getText().toString());
    }
}
