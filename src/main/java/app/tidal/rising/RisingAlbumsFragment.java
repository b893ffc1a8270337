/*
 * Reuses the TIDAL what's-new albums screen for the RISING browse category. It supplies the action
 * strings and data key that the parent class asks for.
 */
package app.tidal.rising;

import app.tidal.whatsnew.TidalWhatsNewAlbumsFragment;

import com.solrovia.garrabex.sdk.tidal.BrowseCategory;

public class RisingAlbumsFragment extends TidalWhatsNewAlbumsFragment {

    /**
     * Each override returns a constant, so only the category, the two action names and the data
     * key differ from the parent class.
     */
    @Override
    protected BrowseCategory getResultType() {
        return BrowseCategory.RISING;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.rising_albums_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.rising_albums_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalRisingAlbumsFragment";
    }
}
