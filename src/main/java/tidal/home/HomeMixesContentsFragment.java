/*
 * Track list for a single mix, identified by the id, name and image URL passed in the arguments.
 * On first creation onCreate registers the mix id in the shared session under
 * "MixesContentsFragment". onPlaylistChanged removes that entry and, only if it was present,
 * clears the current result set and reloads the list. fetchTracks loads the mix and copies it into
 * a plain TrackResultSet for the track base class. getTaskData hands the mix id and index sort
 * order to the load task. The mix name survives recreation through saveResultSet and onCreate.
 */
package tidal.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.tidal.menu.TidalPlaylistMenuController;
import app.tidal2.PlaylistChangeListener;
import app.tidal2.TidalManager;
import app.ui.ListItemConfig;
import search2.TracksSearchFragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.MixTrackResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalSortField;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.tidal.ui.widgets.AbsTracksFragment;

import tidal.browse.TrackParameter;

/**
 * Fragment for browsing mixes tracks
 */
public class HomeMixesContentsFragment extends TracksSearchFragment implements PlaylistChangeListener {

    /**
     * Mix id from the arguments. It is used for fetching tracks, for the session entry and as the
     * container id.
     */
    String mixesId;
    /**
     * Mix name from the arguments, replaced by the saved value when restoring. It is shown as the
     * subtitle and used as the container name.
     */
    String mixesName;
    /**
     * Image URL from the arguments, used for the header, the secondary header and the container
     * image.
     */
    private String imageUrl;

    /**
     * Playlist cache taken from the manager in onAttach.
     */
    private TidalPlaylistMenuController mixesManager;

    public HomeMixesContentsFragment() {
        // Required empty public constructor
    }

    @Override
    protected String getDataKey() {
        return "HomeMixesContentsFragment";
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeHome;
    }

    @Override
    protected int getListMenuResourceId() {
        return ResourceIdsSetTwo.menuResource;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected boolean shouldUseBlurredHeader() {
        return true;
    }

    @Override
    protected boolean shouldShowSecondaryImage() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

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
        return "";
    }

    @Override
    protected int getHeaderLayoutId() {
        return ResourceIdsSetOne.layoutMixesHeader;
    }

    @Override
    protected String getContainerImageUrl(){
        return imageUrl;
    }

    @Override
    protected String getContainerId(){
        return mixesId;
    }

    @Override
    protected String getContainerName(){
        return mixesName;
    }

    @Override
    protected AbsTracksFragment.ItemType getItemType() {
        return AbsTracksFragment.ItemType.TYPE_MIX;
    }

    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.MIX;
    }

    @Override
    protected CharSequence getSubtitle() {
        return mixesName;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.mix_tracks_fail";
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up after super has built the view; when the layout contains this view, it is
        // hidden.
        View secondaryImage = view.findViewById(ViewIds.secondaryImage);

        if (secondaryImage != null) {
            secondaryImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.mix_tracks_success";
    }

    @Override
    public TrackResultSet fetchTracks(TidalApi api,
                                      int limit,
                                      int offset,
                                      Object param) throws TidalException {

        // limit, offset and param are not forwarded. The paging fields of the result are copied
        // from the mix response instead.
        final MixTrackResultSet mixTrackResultSet =  api.getMixTracks(mixesId, "");

        final TrackResultSet trackResultSet = new TrackResultSet();

        trackResultSet.setEtag(mixTrackResultSet.getEtag());
        trackResultSet.setLimit(mixTrackResultSet.getLimit());
        trackResultSet.setTotalNumberOfItems(mixTrackResultSet.getTotalNumberOfItems());
        trackResultSet.setOffset(mixTrackResultSet.getOffset());
        // The mix track data becomes the track list that the base class reads.
        trackResultSet.setTracks(mixTrackResultSet.getMixTrackData());

        return trackResultSet;
    }

    @Override
    protected Object getTaskData() {
        // The base class supplies the TrackParameter. Its parameter is replaced by a Bundle
        // holding the mix id and TidalSortField.INDEX as the track order.
        TrackParameter parameter = (TrackParameter) super.getTaskData();

        Bundle bundle = new Bundle();

        bundle.putSerializable("com.solrovia.garrabex.tidal.extra.mixes_id", mixesId);
        bundle.putSerializable("com.solrovia.garrabex.tidal.ui.playlists.extra.track_order", TidalSortField.INDEX);

        parameter.setParameter(bundle);

        return parameter;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fetched with the attaching context each time the fragment attaches.
        mixesManager = TidalManager.getInstance().getPlaylistCache(context);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // Fragment arguments persist across recreation, so mixesId and imageUrl are read on every
        // create.
        if (bundle != null){
            mixesId = bundle.getString("com.solrovia.garrabex.tidal.extra.mixes_id");
            mixesName = bundle.getString("com.solrovia.garrabex.tidal.extra.mixes_name");
            imageUrl =  bundle.getString("com.solrovia.garrabex.tidal.extra.mixes_image_url");
        }

        // First creation only: records this mix id under "MixesContentsFragment", which
        // onPlaylistChanged checks before refreshing.
        if (savedInstanceState == null) {

            final TidalManager tidalManager = TidalManager.getInstance();

            tidalManager.getSession().add("MixesContentsFragment", mixesId);

        } else {

            // When restoring, the name comes from the state written by saveResultSet and overrides
            // the argument value. It is null if that key was not saved.
            mixesName = savedInstanceState.getString("com.solrovia.garrabex.tidal.extra.mixes_name");
        }
    }

    @Override
    protected void saveResultSet(@NonNull Bundle bundle, String key) {
        // Stores the name under the key that onCreate reads back when restoring, then lets the
        // base class add its own data.
        bundle.putString("com.solrovia.garrabex.tidal.extra.mixes_name", mixesName);

        super.saveResultSet(bundle, key);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onFirstActionClick(@NonNull View view) {

        // Nothing happens until a result set with tracks has loaded.
        if (getCurrentResultSet() != null && getCurrentResultSet().getTracks() != null) {

            // Scans rows in order and plays only the first whose payload is a Track that allows
            // streaming. Null rows and other payloads are skipped.
            for (int i = 0; i < getItemCount(); ++i) {

                final ListItemConfig item = getItemAt(i);

                if (item != null &&
                        item.getPayload() instanceof Track &&
                        ((Track) item.getPayload()).isAllowStreaming()) {

                    playTrackAt(i, item);
                    break;
                }
            }
        }
    }

    @Override
    public void onPlaylistChanged() {

        final TidalManager tidalManager = TidalManager.getInstance();

        // removeIfPresent consumes the entry, so each registration triggers at most one refresh.
        // Without an entry nothing is cleared or reloaded.
        if (tidalManager.getSession().removeIfPresent("MixesContentsFragment", mixesId)) {

            setCurrentResultSet(null);

            reloadListView();
        }
    }
}
