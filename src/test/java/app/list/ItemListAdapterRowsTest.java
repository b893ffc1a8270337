package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListItemType;

/**
 * Rows the service screens build are drawn: a Tidal section header's "See all" label is its button,
 * a Deezer artist row's trailing resource is its menu, play-icon rows carry the playback indicator,
 * a subtitle holding an image address is the art while the key is the line under the title, and a
 * menu row's icon resource is its art.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemListAdapterRowsTest {

    @Test
    public void serviceScreenRowsDrawTheirTextAndArt() {
        Context context = RuntimeEnvironment.getApplication();
        String cover = "http://127.0.0.1/images/album/7?size=100";

        // Tidal search / artist page section header (AbsMultiSectionFragment)
        ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_WITH_BUTTON);
        header.setTitle("ALBUMS");
        header.setLabel("See all");
        // Deezer artist list (AbstractDeezerArtistsFragment)
        ListItemConfig artist = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU);
        artist.setTitle("Artist");
        artist.setImageUrl(cover);
        artist.setIconResId(ResourceIdsSetTwo.ic_artist_radio_play);
        // JalsaLin / Tidal rows: cover address in the subtitle, artist line in the key
        ListItemConfig track = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
        track.setTitle("Track");
        track.setKey("Some Artist");
        track.setSubtitle(cover);
        // JalsaLin search "more results" row (SearchResultListBuilder)
        ListItemConfig more = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
        more.setTitle("More stations");
        more.setIconRes(ResourceIds.moreResultsIcon);

        List<ListItemConfig> items = Arrays.asList(header, artist, track, more);
        ItemListAdapter.ItemListener listener = (ItemListAdapter.ItemListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{ItemListAdapter.ItemListener.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        ItemListAdapter adapter = new ItemListAdapter(context, items, ResourceIds.moreResultsIcon, null, null,
                listener, ListItemType.values().length, false);
        FrameLayout parent = new FrameLayout(context);
        try {
            View headerRow = adapter.getView(0, null, parent);
            assertEquals("ALBUMS", ((TextView) headerRow.findViewById(ViewIds.headerTitle)).getText().toString());
            assertEquals("See all", ((Button) headerRow.findViewById(ViewIds.headerButton)).getText().toString());

            View artistRow = adapter.getView(1, null, parent);
            assertEquals("Artist", ((TextView) artistRow.findViewById(ViewIds.titleText)).getText().toString());
            assertEquals(cover, artistRow.findViewById(ViewIds.artImage).getTag());
            assertNotNull(artistRow.findViewById(ViewIds.playback_indicator));

            View trackRow = adapter.getView(2, null, parent);
            assertEquals("Some Artist", ((TextView) trackRow.findViewById(ViewIds.subtitleText1)).getText().toString());
            assertEquals(cover, trackRow.findViewById(ViewIds.artImage).getTag());

            View moreRow = adapter.getView(3, null, parent);
            ImageView art = moreRow.findViewById(ViewIds.artImage);
            assertEquals(ResourceIds.moreResultsIcon, shadowOf(art.getDrawable()).getCreatedFromResId());
        } finally {
            adapter.release();
        }
    }
}
