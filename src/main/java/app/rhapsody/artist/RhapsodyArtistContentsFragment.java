/*
 * Presents a fixed menu of four entries for one artist: all albums, top tracks, similar artists
 * and posts. A header shows the artist's large image. onCreate copies the artist id and name from
 * the arguments, and each row tap broadcasts a navigation action carrying both values. The action
 * is chosen purely by the row's position, so getDummyItems and onListItemClick must keep the same
 * order.
 */
package app.rhapsody.artist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import rhapsody.search.RhapsodySearchResultsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * UI Fragment containing a list of options (Tracks, Albums, Similar Artists, and Posts) for a
 * Rhapsody Artist.
 */
public class RhapsodyArtistContentsFragment extends RhapsodySearchResultsFragment {
    /**
     * Read from the arguments in onCreate and null without them. Both are forwarded unchanged in
     * every navigation broadcast, and the id also builds the header image URL.
     */
    private String artistId;
    private String artistName;

    /**
     * Header shows the artist's large image; the secondary image is turned off both here and in
     * onViewCreated.
     */
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.Rhapsody_ArtistContentsStyle;
    }

    /**
     * Home-up, action bar and header are all switched on for this screen.
     */
    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected boolean shouldShowSecondaryImage() {
        return false;
    }

    /**
     * Builds the header image URL from the artist id at the large size.
     */
    @Override
    protected String getHeaderImageUrl() {
        return RhapsodyImageUrls.getImageUrl(artistId, RhapsodyImageUrls.ImageType.TYPE_ARTIST, RhapsodyImageUrls.ImageSize.SIZE_LARGE);
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyArtistContentsFragment";
    }

    /**
     * Rows are text-only and carry no payload, so their position is all that identifies them.
     * Reordering this list changes what each tap opens.
     */
    @Override
    protected List getDummyItems() {
        ArrayList<ListItemConfig> listItems = new ArrayList<>();

        ListItemConfig allItemsListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        allItemsListItemConfig.setTitle(getResources().getString(StringResourceIds.STR_Napster_All_Albums));
        listItems.add(allItemsListItemConfig);

        ListItemConfig tracksListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        tracksListItemConfig.setTitle(getResources().getString(StringResourceIds.STR_Napster_All_Tracks));
        listItems.add(tracksListItemConfig);

        ListItemConfig similarItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        similarItemConfig.setTitle(getResources().getString(StringResourceIds.STR_Napster_Similar_Artists));
        listItems.add(similarItemConfig);

        ListItemConfig postListItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        postListItemConfig.setTitle(getResources().getString(StringResourceIds.STR_Napster_Post));
        listItems.add(postListItemConfig);

        return listItems;
    }

    /**
     * Runs after the base class has built the view. Each lookup is null-checked, so a layout
     * without a header or secondary image is left unchanged.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // hide the secondary image in the header of this fragment
        if (getView() != null) {
            View headerView = getView().findViewById(ViewIds.header);
            if (headerView != null) {
                ImageView secondaryImage = (ImageView) headerView.findViewById(ViewIds.secondary_image);
                if (secondaryImage != null) {
                    secondaryImage.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            artistId = arguments.getString("com.solrovia.garrabex.rhapsody.extra.artist_id");
            artistName = arguments.getString("com.solrovia.garrabex.rhapsody.extra.artist_name");
        }
    }

    @Override
    protected void onListItemClick(AdapterView list, View v, int position, long id, ListItemConfig listItem) {
        // Position 0 opens all albums, 1 top tracks, 2 similar artists and 3 posts, matching the
        // order in which getDummyItems adds the rows. Any other position only shows a short
        // Unknown Option toast.
        switch (position) {
            case 0: {
                // Each case sends a new intent with the same two extras; only the action differs.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.rhapsody.artists_all_albums_fragment");
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_id", artistId);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            case 1: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.rhapsody.artists_top_tracks_fragment");
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_id", artistId);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            case 2: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.rhapsody.artists_similar_artist_fragment");
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_id", artistId);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.rhapsody.artists_featured_post_fragment");
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_id", artistId);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            default:
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The artist name, or null when the fragment had no arguments.
     */
    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }
}
