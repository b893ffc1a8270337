package app.ui;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.preset.data.PresetRoomDatabase;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.speaker.SourceBrowserActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.preset2.Preset;
import app.zone.control.ZoneMenuEntry;
import loaders.PresetListLoader;

/**
 * What the service screen tests share: the service activity opened as the source
 * browser opens it, the resumed screen on top, sign-in on its login page, and the preset a screen saved.
 */
public final class ServiceScreens {

    private ServiceScreens() {
    }

    /**
     * Opens the first zone's source browser as the main screen opens it, taps the service's tile
     * there and starts the activity the browser started, with the browser's own extras.
     */
    public static <T extends Activity> ActivityController<T> open(Class<T> activity) throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        ListScreens.bindTaskService();
        String title = null;
        for (Object entry : ApplicationSingleton.getInstance().getServices(true)) {
            if (((ZoneMenuEntry) entry).getTargetClass() == activity) {
                title = ((ZoneMenuEntry) entry).getTitle();
            }
        }
        Intent zone = new Intent(RuntimeEnvironment.getApplication(), SourceBrowserActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0);
        ActivityController<SourceBrowserActivity> browser = Robolectric.buildActivity(SourceBrowserActivity.class, zone).setup();
        try {
            String name = title;
            View[] tile = new View[1];
            // The user scrolls the grid down until the tile shows.
            assertTrue(waitFor(() -> {
                View decor = browser.get().getWindow().getDecorView();
                if ((tile[0] = StartScreens.find(decor, name)) == null && grid(decor) != null) {
                    grid(decor).scrollBy(0, 40);
                }
                return tile[0] != null;
            }));
            while (!tile[0].hasOnClickListeners()) {
                tile[0] = (View) tile[0].getParent();
            }
            tile[0].performClick();
            Intent[] started = new Intent[1];
            assertTrue(waitFor(() -> (started[0] = shadowOf(browser.get()).getNextStartedActivity()) != null));
            assertEquals(activity.getName(), started[0].getComponent().getClassName());
            return Robolectric.buildActivity(activity, started[0]).setup();
        } finally {
            browser.pause().stop().destroy();
        }
    }

    /** The RecyclerView of tiles under the view, or null. */
    private static RecyclerView grid(View view) {
        if (view instanceof RecyclerView && view.findViewById(com.solrovia.garrabex.R.id.tileTextId) != null) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = grid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The resumed screen added under the tag, or null. */
    public static Fragment top(FragmentActivity activity, String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    /** Fills the login page with the account and taps sign in. */
    public static Fragment signIn(FragmentActivity activity, String user, String password) throws Exception {
        if (!waitFor(() -> top(activity, "LoginFragment") != null)) {
            int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
            throw new AssertionError("no sign-in page, but " + (entries == 0 ? "none"
                    : activity.getSupportFragmentManager().getBackStackEntryAt(entries - 1).getName()));
        }
        Fragment login = top(activity, "LoginFragment");
        ((TextView) login.getView().findViewById(ViewIds.sign_in_username)).setText(user);
        ((TextView) login.getView().findViewById(ViewIds.sign_in_password)).setText(password);
        login.getView().findViewById(ViewIds.sign_in_button).performClick();
        return login;
    }

    /** Taps the menu icon of the row titled so and returns the menu it opens; null if the screen shows no such row. */
    public static PopupMenu rowMenu(Fragment screen, String title) {
        ListView list = screen == null || screen.getView() == null ? null : ListScreens.findList(screen.getView());
        for (int position = 0; list != null && position < list.getCount(); position++) {
            Object row = list.getItemAtPosition(position);
            if (row instanceof ListItemConfig && title.equals(String.valueOf(((ListItemConfig) row).getTitle()))) {
                View shown = list.getChildAt(position - list.getFirstVisiblePosition());
                if (shown == null) {
                    shown = list.getAdapter().getView(position, null, list);
                }
                shown.findViewById(ViewIds.menuIconView).performClick();
                Adapter adapter = list.getAdapter() instanceof HeaderViewListAdapter
                        ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
                ShadowLooper.idleMainLooper();
                return ReflectionHelpers.getField(adapter, "popupMenu");
            }
        }
        return null;
    }

    /** Picks the item of the open row menu, as a user would. */
    public static void pick(PopupMenu menu, int menuItemId) {
        menu.getMenu().performIdentifierAction(menuItemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item of the activity's options menu (the action bar), as a user would; false if the menu has no such item. */
    public static boolean optionsMenu(FragmentActivity activity, int menuItemId) {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(menuItemId);
        if (item == null) {
            return false;
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** Types the text (if any) into the showing dialog's name field and presses its positive button; false if none shows. */
    public static boolean confirmDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return false;
        }
        if (text != null) {
            ((TextView) dialog.findViewById(ViewIds.playlist_name_input)).setText(text);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return true;
    }

    /**
     * The preset a now-playing screen saved, once the preset list (its loader) holds it, or null; the saved presets are
     * deleted again, as the preset database outlives a test.
     */
    public static Preset takeSavedPreset(Context context) throws Exception {
        ExecutorService io = Executors.newSingleThreadExecutor();
        try {
            List<Preset> saved = new ArrayList<>();
            waitFor(() -> saved.addAll(io.submit(() -> new PresetListLoader(context).loadInBackground()).get()));
            for (Preset preset : saved) {
                io.submit(() -> PresetRoomDatabase.getDatabase(context).getPresetDao().deletePreset(preset)).get();
            }
            return saved.isEmpty() ? null : saved.get(0);
        } finally {
            io.shutdown();
        }
    }
}
