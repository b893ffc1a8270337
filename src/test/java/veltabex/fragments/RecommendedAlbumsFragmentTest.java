package veltabex.fragments;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;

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
import stubs.veltabex.VeltabexCatalog;

/**
 * Veltabex (job 34): the recommended-albums screen of one featured type lists that type's albums
 * from the catalogue stand-in through its own loader task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecommendedAlbumsFragmentTest {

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

    private static List<String> listed(RecommendedAlbumsFragment fragment) {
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
    public void newReleasesListTheCataloguesNewReleases() throws Exception {
        VeltabexCatalog.reset();
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        VeltabexManager.getInstance().init(RuntimeEnvironment.getApplication());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity activity = controller.setup().get();
        RecommendedAlbumsFragment fragment = new RecommendedAlbumsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("com.solrovia.garrabex.veltabex.extra.recommendation_type",
                VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_NEW_RELEASES);
        arguments.putString("com.solrovia.garrabex.veltabex.extra.recommendation_title", "New releases");
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "recommended").commitNow();

        assertTrue(waitFor(() -> listed(fragment).size() == 2));
        assertTrue(listed(fragment).contains("Blue Harbour"));
        assertTrue(listed(fragment).contains("Harbour Lights Live"));
    }
}
