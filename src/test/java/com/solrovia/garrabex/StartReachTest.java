package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.preset.ui2.PresetPlaybackFragment;
import app.preset.ui2.RecentPresetFragment;
import app.preset2.Preset;
import com.solrovia.garrabex.preset.data.PresetRoomDatabase;
import com.solrovia.garrabex.sdk.controller.RepeatMode;

/**
 * Screens reached from the main screen's own menus: the overflow button opens the popup of the
 * main screen, whose preset list item opens the preset list (job 15); the speaker list's menu
 * button opens the list of the speakers (job 5); a recent preset's row menu offers its actions.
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
        ListView items = shownMenu(activity);
        assertNotNull(items);
        items.performItemClick(null, 0, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(StringResourceIds.speaker_list_title), title.getText().toString());
    }

    @Test
    public void recentPresetRowMenuDeleteAsksToDeleteThePreset() throws Exception {
        Preset recent = new Preset(System.currentTimeMillis(), "Local_Media", "Evening jazz", "", "", "/path/jazz", "", "", "user",
                Arrays.asList("dev1"), Arrays.asList(40), Arrays.asList(false),
                false, true, false, true, RepeatMode.values()[0], 0, Preset.PRESET_TYPE_SECONDARY, false);
        PresetRoomDatabase db = PresetRoomDatabase.getDatabase(activity);
        // Room keeps database work off the main thread.
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.submit(() -> db.getPresetDao().insertPreset(recent)).get();
        // The list view, whose rows carry the menu button (the grid card's stand-in layout has none).
        ApplicationSingleton.getInstance().putBooleanPref("com.solrovia.garrabex.preset.ui.RecentFragment.current_view_type_key", false);
        try {
            List<Fragment> opened = new ArrayList<>();
            activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentAttached(FragmentManager manager, Fragment fragment, Context context) {
                    opened.add(fragment);
                }
            }, false);
            shadowOf(activity).clickMenuItem(R.id.overflowMenuId);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuRecentId));
            assertTrue(opened.toString(), StartScreens.waitFor(() -> opened.stream().anyMatch(f -> f instanceof RecentPresetFragment)));
            Fragment screen = opened.stream().filter(f -> f instanceof RecentPresetFragment).findFirst().get();

            assertTrue(StartScreens.waitFor(() -> screen.getView() != null && rowButton(screen.getView(), "Evening jazz") != null));
            rowButton(screen.getView(), "Evening jazz").performClick();
            ListView items = shownMenu(activity);
            assertNotNull(items);
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.menuDelete) {
                    items.performItemClick(null, i, 0);
                }
            }

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog != null && dialog.isShowing());
            TextView message = dialog.findViewById(android.R.id.message);
            assertEquals(activity.getString(StringResourceIds.deletePresetMessage, "Evening jazz"), message.getText().toString());
        } finally {
            io.submit(() -> db.getPresetDao().deletePreset(recent)).get();
            io.shutdown();
        }
    }

    /** The list of the menu shown in a popup window of its own. */
    private static ListView shownMenu(MainActivity activity) {
        ListView items = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            ListView list = findList(window);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof MenuItem) {
                items = list;
            }
        }
        return items;
    }

    /** The menu button of the row titled with the given text. */
    private static View rowButton(View view, String title) {
        if (view instanceof ViewGroup) {
            View button = view.findViewById(R.id.modularButtonId);
            TextView text = view.findViewById(R.id.titleTextId);
            if (button != null && text != null && title.contentEquals(text.getText()) && button.getParent() == view) {
                return button;
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowButton(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
