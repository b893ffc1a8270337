/*
 * Configures the shared album list screen for the user's purchased albums. It supplies broadcast
 * action names, a data key, and the list item and header resources. Albums are fetched a page at a
 * time by offset and page size, keeping only the album data set from each purchases response.
 */
package app.veltabex.purchases;

import app.veltabex.ui.VeltabexAlbumListFragment;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

public class  VeltabexPurchasesAlbumsFragment extends VeltabexAlbumListFragment {
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.ui.purchases.albums_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.ui.purchases.albums_success";
    }

    @Override
    protected String getDataKey() {
        return "VeltabexPurchasesAlbumsFragment";
    }

    @Override
    protected AlbumDataSet fetchAlbums(int offset, int pageSize) throws VeltabexException {
        // Requests only purchases of type ALBUMS, so tracks never appear in this list. The offset
        // and pageSize are forwarded unchanged.
        return veltabexService.getUserPurchases("", "", false, VeltabexTypes.PurchaseType.ALBUMS, offset, pageSize).getAlbumDataSet();
    }

    @Override
    protected int getListItemType() {
        return ResourceIdsSetTwo.purchases_albums_item;
    }

    @Override
    protected int getHeaderText() {
        return StringResourceIds.purchases_albums_header;
    }

}
