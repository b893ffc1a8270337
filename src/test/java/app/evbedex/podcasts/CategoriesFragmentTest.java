package app.evbedex.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.ApplicationSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.ListScreens;

/**
 * EvbeDex: the podcast categories screen loads its page from the directory stand-in
 * through its own loader task and lists each category.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CategoriesFragmentTest {

    @Test
    public void theDirectorysPodcastCategoriesAreListed() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        ListScreens.bindTaskService();
        CategoriesFragment fragment = new CategoriesFragment();
        ListScreens.show(fragment);

        assertTrue(ListScreens.waitFor(() -> ListScreens.titles(fragment).size() == 2));
        assertEquals("Comedy", ListScreens.titles(fragment).get(0));
        assertEquals("History", ListScreens.titles(fragment).get(1));
    }
}
