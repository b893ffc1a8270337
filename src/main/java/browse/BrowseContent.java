package browse;

import com.solrovia.garrabex.sdk.dlna.BrowseContentSuperSet;

import java.util.ArrayList;

import app.ui.ListViewModel;

/**
 * Keeps the result of a DLNA browse: the content set and its items.
 */
public class BrowseContent extends ListViewModel{
    /**
     * The content set of the browse; results keeps its items alongside.
     */
    public BrowseContentSuperSet contentSet;
    public ArrayList results;
}
