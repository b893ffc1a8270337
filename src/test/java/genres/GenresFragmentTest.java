package genres;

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
 * EvbeDex (job 37): the genres screen, where stations by genre start, loads its page from the
 * directory stand-in through its own loader task and lists each genre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GenresFragmentTest {

    @Test
    public void theDirectorysGenresAreListed() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        ListScreens.bindTaskService();
        GenresFragment fragment = new GenresFragment();
        ListScreens.show(fragment);

        assertTrue(ListScreens.waitFor(() -> ListScreens.titles(fragment).size() == 3));
        assertEquals("Jazz", ListScreens.titles(fragment).get(0));
        assertEquals("Rock", ListScreens.titles(fragment).get(2));
    }
}
