package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the list-screen tests share: a host activity that shows one list fragment, waiting for its
 * list to fill, and reading the rows off it.
 */
public final class ListScreens {

    private ListScreens() {
    }

    /** Android would start the declared task service for the binding a list makes; here it is bound by hand. */
    public static void bindTaskService() {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AsyncTaskExecutorService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.setupService(AsyncTaskExecutorService.class).onBind(bind));
    }

    /** Starts a plain activity with an action bar and shows the fragment in its content. */
    public static AppCompatActivity show(Fragment fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity host = controller.setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** Runs the main looper until the condition holds, for up to 5 seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The fragment's list once it holds rows (null if it holds none within 5 seconds). */
    public static ListView filledList(Fragment fragment) throws Exception {
        waitFor(() -> findList(fragment.getView()) != null && rows(findList(fragment.getView())) > 0);
        return findList(fragment.getView());
    }

    /** The rows between the list's headers and footers. */
    public static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The titles of the list's items, in order. */
    public static List<String> titles(Fragment fragment) {
        List<String> titles = new ArrayList<>();
        ListView list = fragment.getView() == null ? null : findList(fragment.getView());
        Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ListItemConfig) {
                titles.add(String.valueOf(((ListItemConfig) item).getTitle()));
            }
        }
        return titles;
    }

    /** The row whose payload is given. */
    public static ListItemConfig row(ListView list, int payload) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && Integer.valueOf(payload).equals(((ListItemConfig) item).getPayload())) {
                return (ListItemConfig) item;
            }
        }
        throw new AssertionError("no row " + payload);
    }

    /** Taps the row whose payload is given, as a user would, and returns that row as it is then. */
    public static ListItemConfig tap(ListView list, int payload) {
        ListItemConfig row = row(list, payload);
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemAtPosition(position) == row) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                break;
            }
        }
        return row(list, payload);
    }

    /** Taps the row of the screen's list titled so, as a user would; false if the screen shows no such row. */
    public static boolean tap(Fragment screen, String title) {
        ListView list = screen == null || screen.getView() == null ? null : findList(screen.getView());
        for (int position = 0; list != null && position < list.getCount(); position++) {
            Object row = list.getItemAtPosition(position);
            if (row instanceof ListItemConfig && title.equals(String.valueOf(((ListItemConfig) row).getTitle()))) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        return false;
    }

    /** The actions of the local broadcasts the filter matches, in the order they are sent. */
    public static List<String> recordBroadcasts(IntentFilter filter) {
        final List<String> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        return actions;
    }

    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the row's menu from its menu button, as the list's adapter draws the row, and taps the item of that title. */
    public static void tapRowMenu(ListView list, int row, String title) {
        list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(ViewIds.menuIconView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.contentEquals(((MenuItem) menu.getItemAtPosition(i)).getTitle())) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
