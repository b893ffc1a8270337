/*
 * Lists an artist's albums, fetched page by page through brivalorManager using the artist's id,
 * under a header with the artist image and a pluralized album count. onCreate takes the Artist
 * from the arguments and derives the id, name and medium image URL. onDataBound replaces
 * albumCount with the summary total of each bound AlbumDataSet and rebuilds the header.
 * saveResultSet and restoreResultSet carry that count across state recreation alongside the base
 * class's result set.
 */
package app.brivalor.fragment;

import android.os.Bundle;

import app.brivalor.lists.AlbumListFragment;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Artist;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import brivalor.ImageSize;

/**
 * Fragment listing the albums of an artist.
 */

public class ArtistAlbumsFragment extends AlbumListFragment {

    private String artistName;
    /**
     * The count is 0 until a bound data set with a summary or a restored state supplies the real
     * total.
     */
    private int albumCount;
    private String artistId;
    private String imageUrl;
    private Artist artist;

    @Override
    protected String getHeaderImageUrl() {
        return imageUrl;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return imageUrl;
    }

    @Override
    protected String getHeaderTitle() {
        // The count both selects the plural form and fills its number. For example, 1 gives the
        // singular form with "1" and 12 the plural form with "12".
        return getResources().getQuantityString(ResourceIdsSetThree.albumCountPlurals, albumCount, albumCount);
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.artist.albums_load_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.artist.albums_load_success";
    }

    @Override
    protected void onDataBound(Object result) {

        super.onDataBound(result);

        // Only an AlbumDataSet with a summary updates the count. Any other result leaves the count
        // and header unchanged.
        if(result instanceof AlbumDataSet) {
            AlbumDataSet albumDataSet = (AlbumDataSet)result;
            if (albumDataSet.getSummary() != null) {
                albumCount = albumDataSet.getSummary().getTotal();
                reinitializeHeader();
            }
        }

    }

    @Override
    protected String getDataKey() {
        return "ArtistAlbumsFragment";
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        super.restoreResultSet(savedInstanceState, key);
        // Falls back to 0 when the saved state has no count, matching the initial value.
        albumCount = savedInstanceState.getInt("com.solrovia.garrabex.brivalor.extras.album_number", 0);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        super.saveResultSet(outState, key);
        outState.putInt("com.solrovia.garrabex.brivalor.extras.album_number", albumCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without an Artist argument, artistId stays null and fetchAlbums passes null to
            // getArtistAlbums.
            artist = (Artist)args.getSerializable("com.solrovia.garrabex.brivalor.extras.artist");
            if (artist != null) {
                artistId = artist.getId();
                artistName = artist.getName();
                imageUrl = ImageUtility.getImageUrl(artist.getImages(), ImageSize.MEDIUM);
            }
        }
    }

    @Override
    protected AlbumDataSet fetchAlbums(int offset, int limit) throws BrivaLorException {
        // The paging offset and limit come from the base class unchanged; only the artist id is
        // added here.
        return brivalorManager.getArtistAlbums(artistId, offset, limit);
    }

    @Override
    protected AlbumListFragment.AlbumType getAlbumType() {
        return AlbumListFragment.AlbumType.TYPE_ARTIST_ALBUMS;
    }

    @Override
    protected int getHeaderText() {
        return StringResourceIds.id;
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }
}
