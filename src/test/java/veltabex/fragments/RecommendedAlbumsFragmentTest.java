package veltabex.fragments;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.ListScreens;
import stubs.veltabex.VeltabexCatalog;

/**
 * Veltabex: the recommended-albums screen of one featured type lists that type's albums
 * from the catalogue stand-in through its own loader task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecommendedAlbumsFragmentTest {

    @Test
    public void newReleasesListTheCataloguesNewReleases() throws Exception {
        VeltabexCatalog.reset();
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        VeltabexManager.getInstance().init(RuntimeEnvironment.getApplication());
        RecommendedAlbumsFragment fragment = new RecommendedAlbumsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("com.solrovia.garrabex.veltabex.extra.recommendation_type",
                VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_NEW_RELEASES);
        arguments.putString("com.solrovia.garrabex.veltabex.extra.recommendation_title", "New releases");
        fragment.setArguments(arguments);
        ListScreens.show(fragment);

        assertTrue(ListScreens.waitFor(() -> ListScreens.titles(fragment).size() == 2));
        assertTrue(ListScreens.titles(fragment).contains("Blue Harbour"));
        assertTrue(ListScreens.titles(fragment).contains("Harbour Lights Live"));
    }
}
