/*
 * Configures the shared tracks list for purchased tracks. It names the container, picks the
 * context menu and empty-text resources, marks the content as PURCHASED and supplies broadcast
 * actions and a data key. Pages come from a purchases query of type TRACKS, with offset and page
 * size forwarded unchanged and the track data set taken from the response.
 */
package app.veltabex.purchases;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsTracksFragment;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

public class VeltabexPurchasesTracksFragment extends AbsTracksFragment {

    @Override
    protected String getContainerId() {
        // A fixed identifier, kept separate from the readable container name below.
        return "Veltabex_UserPurchases";
    }
    @Override
    protected String getContainerName() {
        return "User Purchases";
    }

    @Override
    protected int getContextMenuId() {
        return ResourceIdsSetTwo.purchases_tracks_context_menu;
    }
    @Override
    protected int getEmptyTextId() {
        return StringResourceIds.purchases_tracks_empty;
    }

    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.PURCHASED;
    }

    // Queries through the fragment's own manager; the passed one is not used.
    @Override
    public TrackDataSet provideTracks(VeltabexManager veltabexService, int offset, int pageSize, Object params) throws VeltabexException {
        // Same purchases query the albums tab makes, but with type TRACKS and reading the track
        // data set instead. The params argument is ignored.
        return veltabexSession.getUserPurchases("", "", false, VeltabexTypes.PurchaseType.TRACKS, offset, pageSize).getTrackDataSet();
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.ui.purchases.tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.ui.purchases.tracks_success";
    }

    @Override
    protected String getDataKey() {
        // Uses the class's simple name as its key, the same pattern as the albums fragment.
        return "VeltabexPurchasesTracksFragment";
    }
}
