package app.tunein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrovia.garrabex.sdk.tunein.models.BrowseDataSet;
import com.solrovia.garrabex.sdk.tunein.models.MediaEndPointDataSet;
import com.solrovia.garrabex.sdk.tunein.models.SearchDataSet;
import com.solrovia.garrabex.sdk.tunein.models.TuneInException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.tunein.ShadowGarraBexTuneInSDKJNI;

/**
 * TuneIn: browse, search, favourites and the stream of a chosen station through the app's
 * TuneInRequests against the directory stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TuneInRequestsTest {

    private final TuneInRequests requests = new TuneInRequests();

    @Before
    public void setUp() {
        ShadowGarraBexTuneInSDKJNI.reset();
    }

    @Test
    public void browseSearchAndPlayUrlOfAStation() {
        BrowseDataSet jazz = requests.browse("jazz?offset=1&count=1");
        assertEquals(1, jazz.getItems()[0].getChilds().length);
        assertEquals("Blue Note Jazz", jazz.getItems()[0].getChilds()[0].getTitle());

        SearchDataSet found = requests.search("jazz", false);
        assertEquals(4, found.getItemCount());

        MediaEndPointDataSet endPoint = requests.getMediaEndPoint(jazz.getItems()[0].getChilds()[0].getGuideId());
        assertTrue(endPoint.getMediaEndpoints()[0].getActions().getPlay().getPlayUrl().contains("s1004"));
    }

    @Test
    public void favouritesNeedSignInAndStayForTheRun() {
        try {
            requests.report("s1001");
            fail("a favourite was added without signing in");
        } catch (Exception e) {
            assertEquals(TuneInErrorCode.GARRABEX_TUNEIN_REQ_ERROR_UNAUTH, ((TuneInException) e).getTuneInErrorEnum());
        }
        requests.loginWithCode("PARTNER_ID_3", "secret", "code-listener");
        requests.report("s1001");
        assertEquals("s1001", requests.getFavorites().getItems()[0].getGuideId());
        requests.removeGuide("s1001");
        assertEquals(0, requests.getFavorites().getItemsCount());
    }
}
