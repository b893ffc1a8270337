package app.rating;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.ApplicationSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When MainActivity asks the user to rate the app. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @Before
    public void setUp() {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static void open(int times) {
        for (int i = 0; i < times; i++) {
            RatingPrompt.incrementCounter(RatingPrompt.OPENED_SINCE_INSTALLATION_KEY);
            RatingPrompt.incrementCounter(RatingPrompt.OPENED_SINCE_UPDATE_KEY);
        }
    }

    @Test
    public void askedOnlyAfterEnoughOpenings() {
        open(9);
        assertFalse(RatingPrompt.shouldShow());
        open(1);
        assertTrue(RatingPrompt.shouldShow());
    }

    @Test
    public void theCountSinceTheLastUpdateMustAlsoBeReached() {
        open(10);
        ApplicationSingleton.getInstance().putIntPref(RatingPrompt.OPENED_SINCE_UPDATE_KEY, 0);
        assertFalse(RatingPrompt.shouldShow());
    }
}
