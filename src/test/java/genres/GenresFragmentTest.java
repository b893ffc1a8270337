package genres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.ui.ListItemConfig;

/**
 * EvbeDex (job 37): the genres screen, where stations by genre start, loads its page from the
 * directory stand-in through its own loader task and lists each genre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GenresFragmentTest {

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static ListView findList(View view) {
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

    private static List<String> listed(GenresFragment fragment) {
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

    @Test
    public void theDirectorysGenresAreListed() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        // Android would start the declared task service for the binding the list makes.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AsyncTaskExecutorService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.setupService(AsyncTaskExecutorService.class).onBind(bind));
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity activity = controller.setup().get();
        GenresFragment fragment = new GenresFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "genres").commitNow();

        assertTrue(waitFor(() -> listed(fragment).size() == 3));
        assertEquals("Jazz", listed(fragment).get(0));
        assertEquals("Rock", listed(fragment).get(2));
    }
}
